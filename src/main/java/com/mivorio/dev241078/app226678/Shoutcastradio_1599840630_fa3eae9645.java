/*
 * Shows a radio station's track list and drives a bound AudioService through play, pause, stop,
 * previous and next commands, mirroring the service's state, title and position in its music
 * controls. onStart binds the audio and audio cache services and registers local receivers for
 * playback state, ringtone results and playlist manager results; onStop saves an expandable
 * playlist, cancels the cache sync and undoes the bindings and most registrations. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * playlist manager service, whose broadcasts install it here and hand it to the audio service.
 * Long-press menus set tracks as system sounds after permission steps, manage cached downloads,
 * share tracks and open a track info dialog filled by a background fetch. Fields such as playlist,
 * audioService, autoPlayTrack, pendingAudioItem and the track info strings are shared state read
 * by the service callbacks, receivers, dialogs and tasks.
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
 * The activity passes itself to PlaylistAdapter as click handler, row click listener and context
 * menu listener in refreshPlaylistView, so taps on the music controls arrive in onClick, row taps
 * in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Shoutcastradio_1599840630_fa3eae9645 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Parent class - used for Up navigation
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean initialized = true;

    // Activity request codes
    private static final int RESULT_META_SETTINGS = 50;

    /**
     * Starts at -1 so onCreate can tell that no index has been chosen yet and replace it with
     * StationNames.getDefaultIndex; the share handlers later pass it to StationNames.getName for
     * their fallback text.
     */
    int themeColor = -1;

    // Background color of the music controls
    private int layoutColor;

    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy; handlers check it
     * for null because clicks, menu actions and broadcasts can arrive before the service connects.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; bindRequested is set just before each bindService call so onStart does not
     * ask for a second binding while one is pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; onSaveInstanceState stores it and onCreate shows it again,
     * and the Stopped and now-playing branches of AudioServiceReceiver compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Replaced by applyThemeColors with the toolbar theme's text color or the color given to
     * onToolbarSwatchReady, and used to tint the play, pause and stop icons and the title and time
     * texts; when the theme attribute is missing, the value assigned here stays in use.
     */
    private int currentColorValue = -536870913;
    private int accentTintValue = -536870913;

    // Playlist
    private Playlist playlist;
    /**
     * Several handlers use it directly, so it must be assigned in onCreate, which runs before
     * onStart binds the services and registers the receivers that touch it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Chooses the playlist source in onCreate: true loads or expands through the playlist manager
     * service, false builds a fixed list from the resource arrays. It also gates saving in onStop
     * and reloading in onRestart, and is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;

    // Screen rotation at creation time
    private int rotation = -1;

    // Playlist commands sent by other activities
    private int autoPlayTrack = -1;
    /**
     * Together with autoPlayTrack, which holds the AutoPlayTrack intent extra with -1 meaning
     * none, this forms a pending play request; onServiceConnected or refreshPlaylistView carries
     * it out once both the playlist and the service exist and then resets it, so whichever of them
     * gets there first consumes it.
     */
    private boolean autoPlayFirst;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the text of the track info dialog: setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into trackInfoView, hiding every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset of its R.id.scrollview while showingTrackInfo is
     * set.
     */
    private View trackInfoView;
    /**
     * showTrackInfo resets this to 0 for each new result, and onPrepareDialog scrolls the
     * description back to it, so a dialog shown again after recreation returns to the saved place.
     */
    int trackInfoScrollY;

    // Set while the activity is being recreated after a configuration change
    boolean retained = false;

    // Track what permissions are being requested
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds a sound-setting request while a rationale
     * dialog, the runtime permission prompt or the write-settings screen is open, so the callbacks
     * can continue it; -1 in either means nothing is pending, and each path that ends a request
     * sets both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * These codes go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each selects a RingtoneManager sound type;
     * onContextItemSelected maps context menu groups 1, 2 and 3 to them.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    // Options menu
    private boolean showShareMenu = true;
    /**
     * With the values assigned here, onCreateItemContextMenu adds the share entry but not the
     * ringtone, notification or alarm entries, and onContextItemSelected checks the same switches
     * again before acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Options menu - refresh icon
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh progress request made before the options menu existed; showRefreshProgress
     * sets it when refreshMenuItem is still null, onCreateOptionsMenu replays it once the item is
     * found, and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;

    // Audio views
    private TextView trackTitleView;
    /**
     * Views are looked up lazily on first use; onStop drops trackTitleView and progressBar and
     * playTrack drops trackTitleView, so the next use finds them again. updatePlaybackUi also
     * treats a null trackTitleView as the cue to rewrite the title.
     */
    private TextView timeCurrentView;
    /**
     * Assigned only in resetProgress from R.id.seekbar; until then progressRunnable and the
     * POSITION_CHANGED branch take their time-text-only path.
     */
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Status bar toasts
    private Toast toast = null;

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Analytics event name
    private static String getAnalyticsEventName() {
        // Yields "radio_event" from the lowercased word Radio.
        return "Radio".toLowerCase() + "_event";
    }

    // Metadata fetch task
    TrackInfoTask infoTask;
    /**
     * The item whose info fetch is current. Each fetch callback compares its own item with this
     * field by identity and drops the result when they differ, so clearing it, as cancelling the
     * loading dialog does, silences a late result. It is saved as a parcelable and, when restored,
     * marks track info as pending in onCreate.
     */
    AudioItem pendingAudioItem;
    /**
     * URL of the last stream whose info query reported an error; isNewHtml returns false for it,
     * so asking again about that stream shows empty info at once instead of starting another
     * StreamInfoTask. It is carried across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the text shared for an audio item.
     * @param item Audio item to extract fields from
     * @return String with track name and available metadata fields
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starting from an empty string means a null item, or one with neither title nor URI,
        // still yields the listening_to text formatted with an empty argument.
        String text = "";
        if (item != null) {
            final String separator = ", ";
            String trackName = item.title;

            // Add track title
            if ((trackName != null) && (trackName.length() > 0)) {
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackYear = item.year;

                // Are any of the extra metadata fields included?
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                // Add extra metadata fields
                if (hasAlbum || hasArtist || hasYear) {
                    // The non-empty fields are added in brackets in the order album, artist, year;
                    // for example title Song, album B, artist A and year 1999 give "Song (B, A,
                    // 1999)", and without the album "Song (A, 1999)".
                    trackName += " (";
                    // Needed only in the branch without an album, because in the album branch each
                    // later field carries its own leading separator; here the year needs one only
                    // if the artist came first, so no artist and year 1999 give "Song (1999)".
                    boolean needSeparator = false;

                    // Album name
                    if (hasAlbum) {
                        trackName += trackAlbum;

                        // Artist name
                        if (hasArtist) {
                            trackName += (separator + trackArtist);
                        }

                        // Track year
                        if (hasYear) {
                            trackName += (separator + trackYear);
                        }
                    }
                    // If no album name, then just artist and/or year
                    else {
                        // Artist name
                        if (hasArtist) {
                            trackName += trackArtist;
                            needSeparator = true;
                        }

                        // Track year
                        if (hasYear) {
                            if (needSeparator) {
                                trackName += separator;
                            }
                            trackName += trackYear;
                        }
                    }

                    trackName += ")";
                }

                // Add the item's address if it has one to share
                if (item.isRemote()) {
                    // A remote item gets its URI appended after a space, so title Song with URI U
                    // becomes "Song U"; a local item shares the title text alone.
                    text = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                }
                else {
                    text = trackName;
                }
            }
            // Otherwise use the stream URL
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title a non-empty URI is used on its own; an item with neither leaves
                // the text empty.
                text = item.uri;
            }
        }

        // Each path ends here, so the result is the listening_to format string even when the text
        // is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Connection to the AudioService bound to this activity
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceReference; the code below checks
            // audioService for null again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // UI may need to show track progress
            showsTrackTime();
            // Now that the service is available, its current track, time and play state are shown;
            // updatePlaybackUi does nothing while the service holds another station's playlist.
            updatePlaybackUi();

            // Keep the time text blinking while this station is paused
            if ((audioService != null) && isPlayingThisStation()) {
                // A paused track is shown by blinking time text, so a fresh connection restores
                // the blinking from the service state instead of waiting for a state broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Found the playlist?
            if ((playlist != null) && (audioService != null)) {
                // Check if the audio service already holds a playlist
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a service with no or an empty playlist receives this one; a
                // service holding the same playlist has its copy adopted here so the activity,
                // adapter and service share one object; a service playing a different playlist is
                // left alone, so that station keeps playing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else {
                    final boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if (sameList) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // The playlist adapter may show an old version of the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter was built with the activity's previous object, so it is
                        // pointed at the service's copy to show the service's current index and
                        // play state.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheEnabled();

                // Does the host activity want to start playing the chosen track?
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // Returning here skips the autoPlayFirst branch, so a specific track request
                    // takes precedence over starting from the first item.
                    return;
                }
                // Or does the host activity want to start playing the playlist from the
                // first item?
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-ringtone service and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connection to the AudioCacheService
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to audio_cache.dat and merges this station's own cache
            // file into it before CacheSyncTask starts, so the sync compares the playlist against
            // the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840630_fa3eae9645_cache.dat");
            // The task needs the activity reference before execute because doInBackground reads
            // the playlist and both services through it; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840630_fa3eae9645.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            pendingLoader = null;
            isCacheEnabled();
        }
    };
    private CacheConnection pendingLoader;
    private CacheSyncTask cacheSyncTask;

    // Blinks the time text while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then flips it, so successive ticks alternate between
     * visible and invisible time text; ticks do nothing until timeCurrentView has been looked up.
     * startBlinking and stopBlinking drive the timer and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Audio progress handler
    private final Handler handler = new Handler();
    /**
     * Polls the service position, shows it, and reposts itself one second later for as long as the
     * service reports playing, so the loop ends on its own after a pause or stop; updatePlaybackUi
     * starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position to report; the text then
                    // falls back to "0:00".
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setTimeText(time);
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Keep updating the progress bar while track is playing
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a progress bar only the time text is updated, and the repost goes
                    // through timeCurrentView, which setTimeText has just looked up.
                    showsTrackTime();
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String time = TimeFormatter.format(seekPosition);
                        setTimeText(time);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Keep updating the time text while track is playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Audio status receiver
    private AudioServiceReceiver audioServiceReceiver;
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and holds a playlist matching
            // this one, so this receiver never shows another station's state, title or errors.
            final boolean sameList = isPlayingThisStation();
            if (!sameList) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf below needs the STATE extra to hold the exact name of a
                // PlaybackState constant; a missing or unknown name throws.
                final String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button replaces play, blinking stops and the
                        // time resets to 0:00 under the title taken from the service.
                        updatePlayPauseButtons(true);

                        // Show the time text solidly
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Nothing playing now
                        resetProgress();

                        // Show play button
                        updatePlayPauseButtons(false);

                        // Stop blinking the time text
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows the no_track
                        // text, which is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing shows the current track and time again through updatePlaybackUi,
                        // which also restarts progressRunnable so the time keeps moving.
                        showsVisualization();
                        showsTrackTime();
                        updatePlaybackUi();

                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Show the time text solidly now that the track is playing again
                        stopBlinking();
                        break;
                    case Paused:
                        // Show play button
                        updatePlayPauseButtons(false);

                        // Start blinking the time text
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the play state shown in the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show the play state, so every state change redraws them all.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar appearance and play time
                if (progressBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when absent; without a
                    // progress bar only the time text changes.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    showsTrackTime();
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                // Display the now playing text provided by the audio service
                final String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // This local hides the statusText field, which still holds the previous title and
                // is what the Stopped check below compares.
                String statusText;
                // A missing or empty text shows the no_track string; a non-empty one is blanked
                // instead when the service is stopped and the current title is not already
                // no_track.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    statusText = nowPlaying;

                    // Clear the text when playback has stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((Shoutcastradio_1599840630_fa3eae9645.this.statusText != null) &&
                                    !(Shoutcastradio_1599840630_fa3eae9645.this.statusText.equals(getString(R.string.no_track)))) {
                                statusText = "";
                            }
                        }
                    }
                }
                else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // Display the error message provided by the audio service
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                // Error broadcasts without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED both install the manager's current playlist with shuffle from
            // getPlaylistMode and repeat OFF; LOADED also saves it, while EXPANDED relies on the
            // SAVE_AFTER_EXPANDING extra set in expandPlaylist and ends the refresh progress.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decide whether the audio service should get the loaded playlist
                boolean startPlaying = false;
                if (audioService != null) {
                    // Compared with the playlist the activity held before this load, since
                    // playlist is replaced only below; a service with no playlist also counts as a
                    // match.
                    final boolean sameList = (audioService.getPlaylist() == null) ||
                            ((audioService.getPlaylist() != null) && audioService.getPlaylist().isSamePlaylist(playlist));
                    if (sameList) {
                        startPlaying = true;
                    }
                }

                // Decide the default playlist repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Start displaying the loaded playlist
                final Playlist firstLoad = Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.getCurrentPlaylist();
                if (firstLoad != null) {
                    playlist = firstLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before the view refresh so the new list can already carry
                    // the service's current index and play state when the adapter shows it.
                    applyPlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Show the play position again
                    showsVisualization();
                    showsTrackTime();
                    updatePlaybackUi();

                    // Keep the time text blinking while this station is paused
                    if ((audioService != null) && isPlayingThisStation()) {
                        // A paused station is shown by blinking time text, matching what
                        // onServiceConnected does after binding.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Generate a fresh playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decide whether the audio service should get the expanded playlist
                boolean startPlaying = false;
                if (audioService != null) {
                    final boolean sameList = (audioService.getPlaylist() == null) ||
                            ((audioService.getPlaylist() != null) && audioService.getPlaylist().isSamePlaylist(playlist));
                    if (sameList) {
                        startPlaying = true;
                    }
                }

                // Decide the default playlist repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Start displaying a freshly generated playlist
                final Playlist firstLoad = Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.getCurrentPlaylist();
                // Same steps as PLAYLIST_LOADED except that nothing is saved here and
                // updatePlaybackUi is not called; the refresh progress is hidden even when the
                // manager has no playlist to offer.
                if (firstLoad != null) {
                    playlist = firstLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Done expanding the playlist, stop the refresh progress
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Doesn't require any action here.
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Decide what to do depending on what went wrong
                final String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                // Only an ERROR_EXPANDING status has an effect, ending the refresh progress; a
                // missing status is ignored, and a string that is not a PlaylistStatus name makes
                // valueOf throw.
                if (status != null) {
                    final PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            // Stop the refresh progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Cache service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Initialise activity
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start using local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title bar title that will be shown in Recents
        setToolbarTitle(R.string.Shoutcastradio_1599840630_fa3eae9645_activity_title);

        // Inflate the radio music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub that is filled with radio_controls here, before
        // any control lookup, because the buttons and texts found below and later exist only after
        // inflation.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach listener to play button
        if (playButton == null) {
            // Each button is looked up only if not already cached, and its listener is attached
            // only if the view exists, so a layout lacking one of them still works.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Attach listener to pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Attach listener to stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Display current track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own size does not depend on the adapter
        // contents, so content changes do not force it to remeasure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // A saved pendingAudioItem counts as pending track info even when the dialog was not
        // showing, which changes the maximum playlist age requested below.
        if (savedInstanceState != null) {
            // Restore track info dialog resources
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

            // Restore track title
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // When the manager is not busy, playlistExpandable and needRefreshAction may be
            // recomputed below anyway; startProgressWhenReady is replayed by onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }
        else {
            trackInfoPending = false;
        }

        // Auto play any track indicated in the constructing intent
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is requested; the request waits in
            // autoPlayTrack until the playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Unless the manager is still loading or expanding, an expandable playlist is loaded from
        // file, and a fixed one is built straight from the resource arrays.
        final boolean managerBusy = Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.isLoading(this);
        // While the manager is still loading or expanding, no second request is started; its
        // result arrives through PlaylistManagerReceiver, which onStop keeps registered while
        // playlist is still null.
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840630_fa3eae9645_track_types,
                    R.array.Shoutcastradio_1599840630_fa3eae9645_track_files);

            if (playlistExpandable) {
                // Auto playlist refreshing is enabled
                needRefreshAction = true;

                // Start loading a saved playlist; accept any age while track info is pending
                final long maxPlaylistAge = (!showingTrackInfo && !trackInfoPending) ? 1000 * 60 * 60 * 24 : 0;
                // The limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, unless track info is
                // showing or pending, when 0 is passed. The answer comes back as PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Build the fixed playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Shoutcastradio_1599840630_fa3eae9645" + '/' +
                        "radio_playlist_46";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_files,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_titles,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_descriptions,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // Show the contents of the fixed playlist
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags here; after recreation the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_types,
                        R.array.Shoutcastradio_1599840630_fa3eae9645_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if a playlist action is still in progress
            if (Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null in a new instance, so showRefreshProgress only
                // sets startProgressWhenReady and onCreateOptionsMenu starts the progress once the
                // menu exists.
                showRefreshProgress();
            }
        }

        // Let the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply toolbar color to UI accents
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon while showShareMenu is set
        // and removed otherwise.
        if (showShareMenu) {
            MenuItem showMenuItem = menu.findItem(R.id.share);
            if (showMenuItem != null) {
                showMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (showMenuItem != null) {
                    showMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With an expandable playlist the refresh item is kept and remembered in refreshMenuItem
        // so showRefreshProgress can expand its action view; otherwise it is removed and the
        // reference cleared, so later progress calls leave the menu alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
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
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true if the item was handled
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                // The stop item sends the service's stop action as a start command, the same way
                // the stop button does.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can return to it once
                // the expanded list arrives.
                saveListState();

                // Make and save the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Share text is chosen in order: the service's now-playing text when it holds a track,
            // plus the URI of a remote current item; otherwise the activity playlist's current
            // item through buildNowPlayingText; and when both give nothing, the station name from
            // StationNames.
            case R.id.share:
                // Compose text for sharing
                String stringToShare = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // A blank title or the no_track text is not shared, so a remote stream without
                    // a title yields its URI alone.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        stringToShare = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the address of the playing item
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (stringToShare.length() > 0) {
                                stringToShare += " ";
                            }
                            stringToShare += item2.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    stringToShare = buildNowPlayingText(item2);
                }

                // Fall back to a basic text
                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);

                startActivity(i);
                result = true;
                break;
            // These two return false so that MivorioActivity.onOptionsItemSelected also sees the
            // item after the mode has been stored; the repeat items below count as handled only
            // when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;     // Allow subclass's menu item handler to run as well
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;     // Allow subclass's menu item handler to run as well
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        // Let the superclass do handling, if any
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Start the item playing
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist index, which
     * onContextItemSelected reads back; a missing playlist or an invalid index gives no entries at
     * all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create a menu appropriate for the selected index
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // Set the context menu title
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry, group 6, is offered only when the item exists; otherwise a
                // generic header is shown.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow ringtone setting on phones only
            if (ringtoneEnabled && hasTelephony()) {
                // Ringtones are offered only where hasTelephony reports a phone radio.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Allow notification sound setting if this feature is enabled
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Allow alarm sound setting if this feature is enabled
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share the track
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onCreateItemContextMenu; -1 and unknown groups
        // go to the superclass, and each known group returns true whether or not it could act.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                case 1:
                    // Try to set the selected track as the phone ringtone
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need two grants in sequence: system settings write access,
                        // requested through the settings screen when missing, and then the storage
                        // permission checked inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    // Try to set the selected track as the notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    // Try to set the selected track as the alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case 4:
                    // Share the selected track
                    if (shareEnabled) {
                        String stringToShare = "";
                        Intent i = null;

                        // The share text is built from the long-pressed item rather than the
                        // playing track, with the station name as a fallback.
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                stringToShare = buildNowPlayingText(item2);

                                // Fall back to a basic text
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, themeColor));
                                }

                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case 6:
                    // Show the track info dialog
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only the item is recorded here; showDialog leads to onPrepareDialog for
                        // the loading dialog, which starts the fetch for pendingAudioItem.
                        if (item2 != null) {
                            // Remember the track whose info is being fetched
                            pendingAudioItem = item2;
                            showDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        }
                    }
                    break;
                // Group 11 downloads the item into the cache and plays it: it builds a
                // PendingIntent asking AudioService to play this index, carrying the playlist id,
                // the manager prefix, the title and a second PendingIntent that loads the saved
                // playlist, and gives it to the cache service as its autoplay intent.
                case 11:
                    // Cache and play now
                    AudioItem item2;
                    if (playlist != null) {
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Download and play now only works for non-live items
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                // Live streams and non-downloadable items are skipped without a
                                // message; the cache key is the item URI.
                                final String key = item2.uri;

                                final int requestCode = RequestCodes.next();

                                PendingIntent playIntent = null;
                                {
                                    Playlist playlist = this.playlist;
                                    final String title = item2.title;

                                    final Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

                                    if (playlist != null) {
                                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                            Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.getPrefix());
                                    final String playlistHint = "Shoutcastradio_1599840630_fa3eae9645_playlist.json";

                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                                    }

                                    // Make an intent to load the playlist
                                    final Intent loadPlaylistIntent = Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.createLoadIntent(this, playlistHint);
                                    final int loadRequestCode = RequestCodes.next();
                                    // With flags 0 an existing matching PendingIntent is returned
                                    // unchanged, extras included; each of the two gets its own
                                    // code from RequestCodes.next.
                                    final PendingIntent loadIntent = PendingIntent.getService(
                                            this, loadRequestCode, loadPlaylistIntent, 0);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                    playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                }

                                if (playIntent != null) {
                                    // Cache the item and play it now
                                    if (audioCacheService != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD start command with
                                        // AUTOPLAY true and the play intent.
                                        audioCacheService.download(key, false, true, playIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", key);
                                        intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(Shoutcastradio_1599840630_fa3eae9645.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Group 12 queues the item for offline playback without playing it, through the
                // bound cache service or, when unbound, a DOWNLOAD command with AUTOPLAY false.
                case 12:
                    // Cache for offline playback
                    if (playlist != null) {
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Download only works for non-live items
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                final String key = item2.uri;
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", key);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    audioCacheService.startDownload(key);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; when it is not bound
                // nothing happens.
                case 13:
                    // Stop caching this track
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            item2 = playlist.getItem(index);
                            if (item2 != null) {
                                final String key = item2.uri;
                                audioCacheService.cancelDownload(key);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Select the playlist item and play from it
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause applies only when the long-pressed row is the current item of the
                        // playlist the service holds; any other row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop playing now
                    if ((audioService != null) && (playlist != null)) {
                        // Stop follows the same rule as pause: only the service's current item on
                        // this playlist is affected.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset the cached progress of the selected item
                    if ((audioService != null) && (playlist != null)) {
                        boolean isHandled = false;
                        // For the playing item, playback is rewound before its stored progress is
                        // reset to 0. Other items are reset only when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            isHandled = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                isHandled = true;
                            }
                        }

                        if (isHandled) {
                            // Update the recycler view rows
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete cache for this track
                    if (playlist != null) {
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Deleting works whether or not the cache service is bound, through
                            // deleteCache or a DELETE start command carrying the item URI.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCache(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Let the superclass do handling, if any
                    return super.onContextItemSelected(item);

            }
            return true;
        }

        // Let the superclass do handling, if any
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is stored only when present, so onCreate reads null and treats track info
        // as not pending.
        if (pendingAudioItem != null) {
            outState.putParcelable(GettingTrackInfo, pendingAudioItem);
        }
        outState.putString(LastBad7Html, lastBadHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate reads its default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);

        outState.putString(StatusText, statusText);
    }

    /**
     * Cleanup when the activity is deleted.
     */
    @Override
    public void onDestroy() {
        // Cancel any metadata fetches still in progress
        if (infoTask != null) {
            // The task is cancelled with interruption and pendingAudioItem cleared, so any
            // callback that still arrives fails its identity check and opens nothing.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        blinkTimer.stop();
        // onStop leaves the playlist manager receiver registered while no playlist has arrived, so
        // it is unregistered here at the latest.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Start listening for audio status intents.
     */
    @Override
    public void onStart() {
        // Binds the audio service unless a binding exists or is pending, binds the cache service,
        // and creates each receiver only when its field is null, which also reuses a playlist
        // receiver left registered by onStop; updatePlaybackUi at the end uses whatever
        // audioService is set, and onServiceConnected calls it again after binding.
        super.onStart();

        // Remember which type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 3 matches the value this class writes to audioService.playerType at each
            // hand-over.
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Start the audio status listener
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start the ringtone setting receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Show status and current track
        updatePlaybackUi();

    }

    /**
     * Stop listening for audio status updates.
     */
    @Override
    public void onStop() {
        // Teardown order: the expandable playlist is saved while still current, the cache sync is
        // cancelled before the cache service it reads is unbound, then both services are unbound
        // and the receivers removed.
        super.onStop();

        // Save the current playlist, once it is loaded
        if (playlistExpandable && playlist != null) {
            // Only expandable playlists are saved here, and only when the manager is not already
            // saving or expanding one.
            if (!Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.isSaving(this)) {
                // Fixed playlists come from the resource arrays, so only expandable ones are
                // written to the playlist file, and a save the manager is already running is not
                // started again.
                savePlaylist();
            }
        }

        // Stop syncing the cache with the activity
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // Stop listening for audio service events
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone status events
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist changed events; while the playlist is still loading, the
        // receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop cached view references
        trackTitleView = null;

        // Dropping the cached views makes the next setTrackTitle and resetProgress look them up
        // again.
        progressBar = null;

        // Remove the progress meter when the activity's not in the foreground
        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        // The scroll position and playlist state are saved each time the activity leaves the
        // foreground, so a later refreshPlaylistView returns to that position.
        super.onPause();

        // Remember the list position and playlist state
        saveListState();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retained turns true only when the system keeps a non-configuration instance during
        // recreation; the next onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Force playlist load or expansion depending on the playlist status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background re-requests an expandable playlist by the manager's
        // status: EXPANDED expands again, SAVED reloads with the one-day limit of 86,400,000 ms,
        // and any other status leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                final long ageInMillisecs = 1000 * 60 * 60 * 24;
                loadPlaylist(ageInMillisecs);
            }
        }
    }

    /**
     * Apply the toolbar color, or the theme color if -1 is given, to the music controls.
     */
    private void applyThemeColors(int color) {
        // Update main color to use based on toolbar color, if necessary
        if (color == -1) {
            // With -1 the color is the text color of the toolbar theme; when the theme attribute
            // is missing, currentColorValue keeps its previous value.
            int currentThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (currentThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentThemeId));
                currentColorValue = color;
            }
        }
        else {
            currentColorValue = color;
        }

        // accentTintValue starts as that color and becomes the theme's accent color when the
        // toolbar theme exists.
        accentTintValue = currentColorValue;

        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTintValue = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), currentColorValue);
        }

        // Update UI elements' colors
        ImageView playSymbol = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces each icon's color with currentColorValue while keeping its shape; the
        // title and time texts get the same color.
        if (playSymbol != null) {
            playSymbol.setColorFilter(currentColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
        if (pauseSymbol != null) {
            pauseSymbol.setColorFilter(currentColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView trackNameText = (TextView) findViewById(R.id.track_title);
        if (trackNameText != null) {
            trackNameText.setTextColor(currentColorValue);
        }
        TextView trackTimeText = (TextView) findViewById(R.id.time_current);
        if (trackTimeText != null) {
            trackTimeText.setTextColor(currentColorValue);
        }

        ImageView stopSymbol = (ImageView) findViewById(R.id.stop);
        if (stopSymbol != null) {
            stopSymbol.setColorFilter(currentColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // -1 means the swatch gives no background, so the controls keep their current background;
        // text and icon colors are updated in any case.
        if (backgroundColor != -1) {
            layoutColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutColor);
            }
        }

        // Also hook text colors up to the toolbar theme
        applyThemeColors(primaryColor);
    }

    /**
     * Handle clicks on the music controls.
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service the activity's playlist first so the PLAY command's
            // TRACK_INDEX refers to this list; without a playlist index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start the audio service playing the current track
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewId == R.id.prev) {
                // Start the previous song
                final boolean sameList = isPlayingThisStation();
                // Previous and next go to the service only while it holds this station's playlist;
                // otherwise they just move the playlist's current index and redraw the rows, and
                // nothing starts playing.
                if (sameList) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Start the next song
                if (isPlayingThisStation()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.indicator_shuffle) {
                // Toggle playlist shuffling
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the mode through getPlaylistMode, so it follows the stored
                    // preference before the playlist's own field.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat) {
                // Toggle repeating the playlist
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840630_fa3eae9645_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    private boolean isPlayingThisStation() {
        // The result decides which broadcasts reach the controls and whether previous and next act
        // on the service or only on the local playlist.
        boolean result = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist((audioService.getPlaylist()));
        return result;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on the activity's playlist and on whichever playlist the service holds,
        // which may be a different object, then stored under PLAYLIST_MODE by its enum name for
        // getPlaylistMode to read back.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the player mode between visits
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a message summarising the playlist mode change
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes to the service through setRepeatMode and to the activity playlist, and is
        // stored under REPEAT_MODE; loads and expansions in this class set repeat to OFF rather
        // than reading that value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the player mode between visits
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a message summarising the playlist mode change
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file holds the shuffle and repeat modes, while saveListState uses the
        // activity's own getPreferences file.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the stored PLAYLIST_MODE, then the activity playlist's mode, then the
        // service's, and SEQUENTIAL when none exists; a stored value that is not a ShuffleMode
        // name makes valueOf throw.
        Playlist.ShuffleMode result = null;

        // Use the mode remembered between visits, if any
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                result = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        // Fall back to the playlist's or the audio service's shuffle mode
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void expandPlaylist() {
        // Generate the playlist again
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.class);

        // The settings mirror the fixed-playlist path in onCreate: the same asset path, AUTOMATIC
        // expansion, the stored shuffle mode, repeat OFF and the class name as id.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Shoutcastradio_1599840630_fa3eae9645" + '/' +
                "radio_playlist_46";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The current playlist is set before startService, so the settings built here are already
        // in place when the EXPAND intent is handled.
        Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The manager receives resource ids rather than array contents, plus the same playlist
        // file name that loadPlaylist and savePlaylist use, so a later LOAD finds what this
        // expansion saves.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840630_fa3eae9645_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840630_fa3eae9645_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840630_fa3eae9645_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840630_fa3eae9645_track_types);
        final String saveFilename = "Shoutcastradio_1599840630_fa3eae9645_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", saveFilename);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The progress starts after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // ends it.
        startService(intent);

        // Start the refresh UI indicator
        showRefreshProgress();
    }

    private void loadPlaylist(long ageInMillisecs) {
        // The request returns at once; the manager answers with a PlaylistManagerReceiver
        // broadcast, and a file older than ageInMillisecs is not accepted.
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.class);
        final String playlistFilename = "Shoutcastradio_1599840630_fa3eae9645_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", playlistFilename);

        // Only accept a saved playlist that isn't older than this
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the playlist to a local file.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840630_fa3eae9645.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.class);
        final String playlistFilename = "Shoutcastradio_1599840630_fa3eae9645_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", playlistFilename);
        // The playlist to save is passed through the manager's current playlist before the service
        // starts.
        Shoutcastradio_1599840630_fa3eae9645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        // Example: with rows 3 to 9 fully visible, 3 is stored under listIndex; when no row is
        // fully visible the layout manager gives NO_POSITION and 0 is stored. The play state and
        // current index are stored alongside, but only listIndex is read back in this class.
        if (layoutManager != null) {
            // Track the first fully visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(ListIndex, index);

                    if (playlist != null) {
                        editor.putString(PlayerState, playlist.playbackState.name());
                        editor.putInt(CurrentTrack, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored index, 0 when nothing was saved.
            final int index = prefs.getInt(ListIndex, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the playlist adapter with the current playlist contents
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its three listeners; later calls
            // only swap its playlist, so the same adapter serves every reload.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1599840630_fa3eae9645));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Return to the previous place in the list
        restoreScrollPosition();

        // The second place a pending play request can run, for a playlist that arrives after the
        // service connected; it uses the same stopped-or-paused-elsewhere rule as
        // onServiceConnected. Example: autoPlayTrack 2 with a stopped service plays track 2 and
        // resets the request to -1.
        if ((playlist != null) && (audioService != null)) {
            // Start playing the requested track
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Start playing the playlist from the first item
            else {
                // Without a first-item request nothing more happens here.
                if (!autoPlayFirst) {
                    return;
                }

                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void playTrack(int trackIndex) {
        // Mark the playlist item as the selected track
        if (playlist != null) {
            // The index is set on the playlist before anything else, so the rows show the
            // selection even when no playback can start.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, or without a service, only the
        // selection changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Start playing the track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            // After the PLAY start command carrying the index, trackTitleView is cleared so
            // updatePlaybackUi rewrites the title for the new track.
            startService(intent);

            // Let the track title be reloaded
            trackTitleView = null;

            // When not bound, the same PLAY intent also serves as the bind intent, and the UI
            // update is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Show the current track and time
            updatePlaybackUi();
        }
    }

    /**
     * Shows the current track, time and play state of the audio service.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisStation()) {
            // The title is rewritten only when trackTitleView is null, which playTrack and onStop
            // arrange; otherwise the now-playing broadcasts set it. A position of -1 shows "0:00".
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                // Keep updating the time text while the track is playing
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Starts the once-per-second progressRunnable loop; it needs timeCurrentView,
                    // which setTimeText has just looked up.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button while this station is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause replaces play only when playing and the service holds this station's playlist, so
        // while another station plays this screen shows the play button.
        if (playing && isPlayingThisStation()) {
            showPause = true;
        }
        else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            // Once both views exist, exactly one of play and pause is visible.
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean showsVisualization() {
        return false;
    }

    private static boolean showsTrackTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped and the text forced visible because the last tick may have hidden
        // it; nothing happens before timeCurrentView has been looked up.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showRefreshProgress() {
        boolean pending;
        // The refresh item's action view is expanded as the progress indicator; without the item
        // only the pending flag is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Start the progress once the menu item exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused with new text on each call, so mode changes
            // in quick succession update a single message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs Settings.System.canWrite; below that there is
        // no such runtime check and true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE and phone type 0 is
        // TelephonyManager.PHONE_TYPE_NONE, so only a device reporting no phone radio counts as
        // lacking telephony, while a missing manager counts as having it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read
        // and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or the last one that failed, which sends the live-stream fetch
        // straight to empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String filename) {
        // Needs a bound cache service and a non-empty name; the cache service turns the name into
        // a path, which is then checked on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping its current track.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Runs only when both the service and the new playlist exist. When the service holds no
        // playlist, the new one is handed over as is. Unless the service holds the new playlist
        // object itself, the current track is carried over, and only when both are the same
        // playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's current index is 4 but its item 4 is not the
                    // service's current item; that item is then looked up in the new playlist,
                    // first with indexOf and then by URI, and if found at 6 the new playlist's
                    // index becomes 6. A miss leaves -1, which isValidIndex rejects, so the index
                    // stays as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's play state is copied both when the service holds this very object
                // and when it holds a matching list, so the rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so it still reaches
        // onSaveInstanceState.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Copies a track to a system sound once the storage permission is granted.
     * @param requestCode which sound is being set now (phone ringtone, notification sound, etc)
     * @param trackIndex index into playlist of the track to copy as a sound
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored in fields first because the dialog listener and
        // onRequestPermissionsResult continue it later; when the permission is already granted the
        // sound is set at once and the fields are cleared again.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog passes this listener for both buttons, so
                                // which tells them apart; the positive branch reads
                                // permissionRequestCode when clicked, which holds the code stored
                                // above.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840630_fa3eae9645.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already granted
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; an unknown code sets nothing
                // but still clears the pending fields.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the service that copies the track to the given system sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast and stops.
        // Only then does SetRingtoneService receive the item, the playlist folder and the sound
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // The callers above pass only these three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // A single permission was requested, so only the first result is checked; a denial
                // does nothing beyond the clearing below, and unknown codes go to the superclass.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both fields are cleared whatever the outcome, ending the request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Settings write access is granted on a system settings screen; the positive button opens
        // it and leaves the fields set so onActivityResult can resume, while cancel and the
        // negative button clear them.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Settings access not permitted
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its entry directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, RESULT_META_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener; dismissing by back press or touching outside goes to
        // cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_META_SETTINGS: {
                // The grant is read from canWriteSettings, not from resultCode; on success the
                // stored request restarts through setSoundWithPermission, which then checks the
                // storage permission, and on failure it is dropped.
                if (canWriteSettings()) {
                    // Continue the pending request now that settings may be written
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the track info dialog for the given item and fetched info.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the fetch state at once so the loading dialog's cancel listener finds no task,
        // then posts the dialog switch to handler, which runs on the looper of the thread that
        // created the activity, so results from any thread update the dialogs there.
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the loading dialog goes away and the fields and scroll offset
                    // are set before showDialog, because showDialog runs onPrepareDialog, which
                    // copies the fields into the info view.
                    removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_50);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an audio item and its stream info.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // A null result or TrackInfo2.empty() falls back to the item's title with no stream
        // section. With a song title, for example item title Station and song X, the dialog title
        // becomes Station, two line separators, then X.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            // The stream section lists, one per line: online or offline, where status 0 means
            // offline, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // onPrepareDialog runs each time a managed dialog is shown, so the info view is
            // refilled from the fields on every show and each showing of the loading dialog starts
            // a new fetch.
            case TRACK_INFO_50:
                // Show the results of the metadata fetch
                if (showingTrackInfo) {
                    // Every section follows one rule: heading, line and text become visible when
                    // the string is non-empty and gone otherwise, and a view missing from the
                    // layout is skipped.
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A null or empty title shows the track_has_no_title text.
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                            else {
                                titleText.setText(trackInfoTitle);
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        boolean visible = false;
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            visible = true;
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
                        if (!visible) {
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

                        visible = false;
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            visible = true;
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
                        if (!visible) {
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

                        visible = false;
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            visible = true;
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
                        if (!visible) {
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

                        visible = false;
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            visible = true;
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
                        if (!visible) {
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

                        visible = false;
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            visible = true;
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Must wait until rendering is complete before scrolling
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // trackInfoScrollY is 0 for a fresh result and the saved offset
                                // after recreation; the offset is restored only when there is a
                                // description.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        if (!visible) {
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
                break;
            // Opening the loading dialog starts the fetch for pendingAudioItem on one of three
            // paths: a stream query for live streams, asset metadata for bundled files, and a
            // remote query for other items. Each stores its task in infoTask so the dialog's
            // cancel can stop it.
            case TRACK_INFO_LOADING_DIALOG_ID: {
                // Fetch the metadata of the selected track
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    // Fetch from live stream
                    if (item.type.isLiveStream()) {
                        // A stream whose last query failed is not queried again; empty info is
                        // shown immediately instead.
                        if (isNewHtml(item.uri)) {
                            pendingAudioItem = item;

                            StreamInfoTask.ResultListener streamHandler = new StreamInfoTask.ResultListener() {
                                public void onResult(TrackInfo2 trackInfo) {
                                    // Results for an item that is no longer pending are dropped,
                                    // as happens after the loading dialog is cancelled or another
                                    // item's info is requested.
                                    if (item != pendingAudioItem) {
                                        return;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }

                                public void onCancelled(TrackInfo2 trackInfo) {
                                }

                                public void onError(TrackInfo2 trackInfo, Exception e) {
                                    if (item != pendingAudioItem) {
                                        return;
                                    }
                                    showTrackInfo(item, TrackInfo2.empty());
                                }

                                // A URL-level error only records the URL, so the next request for
                                // the same stream skips the query.
                                public void onError(String url, int errorCode) {
                                    // Remember not to try again with the failing stream
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    // Playlist item
                    pendingAudioItem = item;
                    TrackInfoCallback fileHandler = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (item != pendingAudioItem) {
                                return;
                            }
                            // File metadata is passed to a ShowTrackInfoCallback made for this
                            // activity and item rather than straight to showTrackInfo.
                            new Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoCallback(Shoutcastradio_1599840630_fa3eae9645.this, item).onTrackInfo(trackInfo);
                        }

                        public void onCancelled(TrackInfo2 trackInfo) {
                        }

                        public void onError(TrackInfo2 trackInfo, Exception e) {
                            if (item != pendingAudioItem) {
                                return;
                            }
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        public void onBadHtml(String url) {
                            lastBadHtml = url;
                        }
                    };

                    // Fetch from the app's assets
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
                        infoTask = assetTask;
                        try {
                            final String filename = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and file a.mp3 open music/a.mp3 from the
                            // assets; a null or empty folder opens the file name alone.
                            final String mp3File = ((folder != null) && !"".equals(folder)) ?
                                    folder + '/' + filename : filename;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mp3File)});
                            return;
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // empty info is shown through the handler, so the dialog still opens.
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Fetch from the item's address
                    RemoteInfoTask remoteTask = new RemoteInfoTask(fileHandler);
                    // Items that are neither live streams nor assets are read from their URI.
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // Nothing to fetch, close the progress dialog
                if (handler != null) {
                    // With no pending item there is nothing to fetch, and the loading dialog is
                    // removed once the current call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        }
                    });
                }
                break;
            }

            default:
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK
            // and cancel clear showingTrackInfo, so the scroll offset is no longer saved and the
            // dialog is not refilled.
            case TRACK_INFO_50:
                // Show info gathered from a metadata fetch
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case TRACK_INFO_LOADING_DIALOG_ID:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops a running task with interruption and clears pendingAudioItem so
                // no later result opens the info dialog; with no task running the dialog is simply
                // dismissed.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;

                            removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Synchronises the cache state of the playlist items with the cached files
     * and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * both services through it on the background thread.
         */
        Shoutcastradio_1599840630_fa3eae9645 activity;

        /**
         * Brings each playlist item's cache record in line with the files on disk and, when the
         * audio service is available, with what it is playing; the return value tells
         * onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // CachePrefs decides whether cached files may count as present and whether queued
                // items start downloading.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of its item; isCurrent is only acted on together with sameList.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Per record: complete but with its file missing or caching off
                            // becomes incomplete; DOWNLOADED with its file present becomes
                            // complete, otherwise NONE; each such change sets changed.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // An entry flagged cached loses that flag when caching is
                                    // off or its file is gone.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED downloadable non-live item
                                // starts downloading; a PLAYING or STREAMING record that is not
                                // the service's current item on this list becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and it is left unchanged
                            // when the service is stopped.
                            if (sameList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed stays false when the playlist or the cache service is missing or nothing was
            // updated.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the rows are redrawn only if something
            // changed and the task was not cancelled.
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
     * Keys in the instance state bundle, written by onSaveInstanceState and read by onCreate.
     */
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    /**
     * Keys in the activity's getPreferences file, written by saveListState; only listIndex is read
     * back, by restoreScrollPosition.
     */
    private static final String ListIndex = "listIndex";
    private static final String PlayerState = "playerState";
    private static final String CurrentTrack = "currentTrack";
    private static final String StatusText = "StatusText";

    /**
     * Managed dialog ids, 2 for track info and 3 for the loading dialog, passed to showDialog and
     * removeDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_50 = 2;
    private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;
}
