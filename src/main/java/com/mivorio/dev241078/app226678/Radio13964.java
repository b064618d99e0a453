/*
 * Runs a radio station screen that lists a playlist in a RecyclerView, controls playback through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when those arrays are expandable, loaded or
 * expanded by Radio13964_PlaylistManager. The manager's replies arrive as local broadcasts at
 * PlaylistManagerReceiver, which hands the list to the service through updatePlaylistPlayerState.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. The service connections adopt or hand over the playlist and run any requested
 * auto-play, while a CacheSyncTask brings cache states in line with files on storage.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for PlaylistAdapter. refreshList passes this instance in all three roles
 * when it creates the adapter.
 */
public class Radio13964 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean sEnabled = true;
    /**
     * -1 means unset, and onCreate fills it from StationNames.getDefaultIndex.
     */
    int themeColor = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and shown again in onCreate, and it is compared with the no_track string to
     * decide whether a stop blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Static, so all instances share one checker; isParentReachable queries it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; almost
     * every playback path null-checks it, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects; onStop unbinds the cache service only while this is true,
     * then resets it.
     */
    private boolean cacheServiceBound;
    private CacheConnection serviceHelper;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, taken from its scroll view in
     * onSaveInstanceState and applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog (id 2). showTrackInfo fills it, onPrepareDialog displays it,
     * and the instance state carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null between showDialog(3) and the fetch result,
     * and it is saved as the "GettingTrackInfo" parcelable so that a recreated activity knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a live stream URI with this value, and only a differing URI starts a
     * StreamInfoTask. The field is volatile so that a write on one thread is seen by reads on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. It
     * decides whether the playlist comes from the manager service or is built directly, and
     * whether onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the audio connection plays track 0 once and then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a configuration change retains the instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, found in onCreateOptionsMenu only while needRefreshAction holds.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once refreshItem is found. It is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) of a pending permission flow. -1 means that
     * no flow is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position for the pending permission flow, set from the pos argument. -1 means that
     * none is pending; every path that ends the flow resets both fields together.
     */
    private int pendingSoundType = -1;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    /**
     * Tints for the control icons and texts, starting as white with alpha 0xDF until
     * applyThemeColors derives them from the toolbar theme or swatch.
     */
    private int primaryControlColor = 0xDFFFFFFF;
    private int secondaryControlColor = 0xDFFFFFFF;

    /**
     * serviceBound is true once the audio connection is up. bindRequested stops onStart from
     * issuing a second bind while one is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification sound and alarm sound context menu entries are added, and their
     * handlers act, only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Visibility phase toggled by each refreshBlinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the default constructor, so it posts to the looper of the thread that builds
     * the activity. showTrackInfo and onPrepareDialog use it to defer dialog and toast work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshList or onServiceConnected plays it at most once, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the elapsed time view between visible and invisible, so the time flashes
     * while playback is paused. AudioServiceReceiver starts it on Paused and stops it on Playing,
     * Preparing and Stopped, forcing the view back to visible.
     */
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    /**
     * Refreshes the seek bar and the elapsed time from the service position, then reposts itself
     * after 1000 ms while the service reports playing. The loop therefore ends by itself at the
     * first tick after playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                // A seek bar is optional in the controls layout; without one only the time text is
                // updated and the repost goes through the time view instead.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The title string doubles as the activity name reported to analytics and as the toolbar title
     * set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Check if the device has a phone service
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) (this.getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager also counts as having phone service, so only a device that
        // reports PHONE_TYPE_NONE yields false. setItemAsSound and the ringtone menu entry rely on
        // this.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }


    /**
     * Receives the audio service's local broadcasts, registered in onStart for state, position,
     * now-playing text, track and error actions. Every broadcast is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackForPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String extra;
                extra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Playing:
                        // Playing hides play, shows pause and starts the progress loop through
                        // updateNowPlayingUi, then stops the blinking so that the time stays
                        // visible.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (refreshBlinker != null && timeCurrentView != null) {
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the progress to 0:00 for the track that is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (refreshBlinker != null && timeCurrentView != null) {
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so a stop that arrives after a
                        // restart looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (refreshBlinker != null && timeCurrentView != null) {
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text, which
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The adapter is redrawn after every state change so that rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, so a broadcast without it resets the
                // display to the start.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is still replaced by ""
                // when the service is stopped and the title is not no_track, matching the Stopped
                // handling above; with the title "Song A" and the service stopped, "Song B"
                // becomes a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title, and a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions that follow
     * setItemAsSound.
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


    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist. The new list is read
     * from Radio13964_PlaylistManager.getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistPlaying;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded list is handed to the service only when the service has no list or is
                // holding one that isSamePlaylist matches. Without a service the flag stays false,
                // so the service is never touched below when it is null.
                playlistPlaying = false;
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList == null || currentList.isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }

                // A loaded list always starts with repeat off, while shuffle follows
                // getShuffleMode, whose saved preference comes first.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                newPlaylist = Radio13964_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistPlayerState(playlist);
                    refreshList();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // If the service is already paused on this list, the elapsed time starts
                    // blinking at once, as it would after a Paused broadcast.
                    if (audioService != null
                            && isPlaybackForPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource arrays. That starts the
                // refresh animation, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status later
                // stops.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                playlistPlaying = false;
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList == null || currentList.isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                newPlaylist = Radio13964_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistPlayerState(playlist);
                    refreshList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing right now
            } else if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an ERROR_EXPANDING status has an effect, which is stopping the refresh
                    // animation. An unknown status name makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Sets the control tints. A foreColor of -1 takes the primary color from the toolbar_theme
     * attribute's text color, and any other value is used as given. The secondary color is the
     * theme's accent color derived from the primary, or the primary itself when the attribute is
     * missing. onCreate calls this with -1 and onToolbarSwatchReady calls it with the swatch's
     * foreground color.
     */
    private void applyThemeColors(int foreColor) {

        if (foreColor == -1) {
            int paletteID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (paletteID != 0) {
                primaryControlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteID));
            }
        } else {
            primaryControlColor = foreColor;
        }

        secondaryControlColor = primaryControlColor;
        int paletteID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (paletteID != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, paletteID),
                    primaryControlColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shape survives and
        // it is painted in the primary color.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryControlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryControlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryControlColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryControlColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryControlColor, PorterDuff.Mode.SRC_IN);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save current track info, if any
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the track info dialog is showing;
        // otherwise the last value in trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        // Keep action refreshing setting
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Remember if we need a refresh button
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Save expandable playlist state
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save text status
        savedState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }


    /**
     * Asks the manager service to write the playlist to "Radio13964_playlist.json". The intent
     * carries only the action and the file name, so the list is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.SAVE", null, this,
                Radio13964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13964_playlist.json");
        Radio13964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Everything bound or registered in onStart is released here, the playlist receiver once there
     * is a playlist. An expandable playlist is also saved, unless the manager is already saving or
     * expanding it (an expansion saves when done).
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are written back; a playlist built directly from resources is
        // rebuilt in onCreate instead.
        if (playlistExpandable && playlist != null) {
            if (!Radio13964_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task with interruption makes its loop stop at the next isCancelled
        // check and suppresses onPostExecute's redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound so that the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the now playing texts receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone set receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist service receiver
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // No need to hang on to these
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Receivers and the binding made here are undone in onStop (the playlist receiver once there is
     * a playlist). Each is created only while its field is null, so repeated start and stop cycles
     * register exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to MediaPlayer service if not already
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback switches files,
        // merges this screen's cache data and starts a CacheSyncTask.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up an Intent Receiver to handle messages from the audio service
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

        // Get broadcasts from Ringtone set service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist service receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This has no effect until the audio connection has delivered the service;
        // onServiceConnected calls it again.
        updateNowPlayingUi();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Restart only rechecks the manager for expandable playlists. An EXPANDED status triggers
        // a fresh expansion, and a SAVED status reloads the file if it is at most 1 day old, which
        // is 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13964_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so that refreshList can scroll back to it
        // later.
        saveListPosition();
        retainingInstance = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Restore saved list position
     */
    private void restoreListPosition() {
        // getPreferences(0) opens the activity's own private preferences, and a missing
        // "listIndex" scrolls to the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    /**
     * Save current list position for starting at same next time
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored, not a partly visible one. When no row is
            // fully visible, NO_POSITION maps to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // If this happens, just resume at the top
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playlist's playback state name and current index are stored beside the
                    // scroll position in the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Don't forget to commit all edits at once
                    editor.commit();
                }
            }
        }
    }


    private SharedPreferences getAudioPreferences() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys written by setShuffleMode and
        // setRepeatMode; getShuffleMode reads PLAYLIST_MODE from here.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Maps a sound type to its display name, taking 1 (ringtone), 2 (notification) and 4 (alarm)
     * and throwing IllegalArgumentException for any other value. The callers shown pass sound
     * types after handleSoundPermission or onRequestPermissionsResult has turned menu type 3 into
     * 4.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    /**
     * Second step of setting a track as a sound, taking menu type 1 to 3 and a track position.
     * Without storage write permission it either explains first or requests it at once, using the
     * menu type as the request code, and onRequestPermissionsResult finishes the work. With the
     * permission it calls setItemAsSound directly and clears the pending state.
     */
    private void handleSoundPermission(int type, int pos) {
        // The pending pair is stored before any dialog or request so that the asynchronous
        // callbacks can find the position later.
        this.permissionRequestCode = type;
        this.pendingSoundType = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // We don't have permission. See whether we should be nice and
            //  tell the user why we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored menu type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio13964.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Don't know what other buttons there might be, but treat
                            //  all the same
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Declining the explanation abandons the flow by resetting the
                                // pending pair, so a later result cannot act on a stale position.
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button abandons the flow the same way as
                        // Cancel.
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);

            } else {

                // No explanation needed, so just ask.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // We have permission, we don't request.  Just call to set the sound
            switch (type) {
                case 1:
                    setItemAsSound(pos, 1);
                    break;

                case 2:
                    setItemAsSound(pos, 2);
                    break;

                // Menu type 3 (alarm) becomes sound type 4, the value getSoundTypeName and
                // SetRingtoneService receive for alarms.
                case 3:
                    setItemAsSound(pos, 4);
                    break;

                default:
                    break;
            }

            // Clear it all
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }


    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * On Android M and later, changing system sounds needs the write settings access that
     * canWriteSettings checks. This stores the pending pair and, after an explanation, opens the
     * system screen for this package with request code 50. onActivityResult then resumes the flow
     * at handleSoundPermission.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        this.permissionRequestCode = type;
        this.pendingSoundType = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        // NOTE: this can be handled in onActivityResult and checked with canWriteSettings()
                        startActivityForResult(intent, 50);
                        break;

                    // Don't know what other buttons there might be, but treat
                    //  all the same
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }


    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M the access is granted at install time, so the default of true stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio13964.this);
        }
        return canWrite;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 marks the return from the write settings screen. If the access is now
        // granted and a flow is pending, the storage permission step runs with the stored values;
        // otherwise the flow is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    handleSoundPermission(permissionRequestCode, pendingSoundType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types that handleSoundPermission used. An empty
        // grantResults array, as from an interrupted request, counts as a denial, and any other
        // code goes to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted alarm request (menu type 3) sets sound type 4, matching the
                    // granted-permission branch of handleSoundPermission.
                    setItemAsSound(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear it all
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }


    // Playlist operations

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        // Request a load of the saved playlist
        intent = new Intent("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.LOAD", null, this,
                Radio13964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13964_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Starts expanding the track resource arrays in the manager service. An empty playlist built
     * with the asset path, modes and id is placed in the manager first, and the intent names the
     * four resource arrays and the save file, with SAVE_AFTER_EXPANDING set. The refresh animation
     * then runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13964_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.assetPath = "Radio13964/" + "radio_playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id matches the id that onCreate gives a directly built list, so lists
        // from either path carry the same id.
        expander.id = getClass().getName();

        Radio13964_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13964_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13964_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13964_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13964_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13964_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Puts the playlist into the adapter, creating the adapter on the first call, and then
     * restores the saved scroll position. With the service connected it then handles auto-play
     * once: a requested track plays when the service is stopped, or is paused on a different list.
     * Without the service, autoPlayTrack and pendingAutoPlay are left for onServiceConnected.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13964));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play a requested track unless our playlist is already paused in the service
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // never retried later.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Without a pending auto-play the method returns here, leaving pendingAutoPlay
                    // unchanged.
                    return;
                }
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    }


    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives it, so the service
            // starts from the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter decides whether the position holds an item; with no item nothing is sent to
        // the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play is turned off before the explicit PLAY command so that only the
                // command starts playback.
                audioService.setAutoPlay(false);

                // Send command to start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                startService(intent);

                // updateNowPlayingUi writes the title only while this reference is null, so
                // clearing it makes the new track's text appear.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same PLAY intent, and the
                // connection callback refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, pos, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, so devices with PHONE_TYPE_NONE do not
            // offer it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, pos, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, pos, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, pos, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position for every group handled below, and -1 means that the
        // item did not come from a track row.
        int pos = item.getItemId();

        if (pos == -1) {
            // No track position, let the parent handle it
            return super.onContextItemSelected(item);
        }

        // Group ids 1 to 4 and 6 are shared with onCreateItemContextMenu. The item id carries the
        // track position in every group handled here.
        switch (item.getGroupId()) {
            case 4: // Share
                // Sharing a row builds its text with buildNowPlayingText and sends it with
                // ACTION_SEND as plain text. Without a playlist or item a toast is shown and
                // nothing is sent.
                if (shareAllowed) {
                    String title;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            title = buildNowPlayingText(trackItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // On Android M and later the write settings access is checked first;
                    // requestWriteSettingsPermission comes back through onActivityResult to
                    // handleSoundPermission. Older versions go straight to the storage permission
                    // step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, pos);
                        } else {
                            handleSoundPermission(1, pos);
                        }
                    } else {
                        handleSoundPermission(1, pos);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationSoundAllowed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, pos);
                        } else {
                            handleSoundPermission(2, pos);
                        }
                    } else {
                        handleSoundPermission(2, pos);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundAllowed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, pos);
                        } else {
                            handleSoundPermission(3, pos);
                        }
                    } else {
                        handleSoundPermission(3, pos);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        // The chosen item is stored before showDialog(3), because onPrepareDialog
                        // reads trackInfoItem to start the fetch.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start playback of the chosen row.
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {

                    // Pause is sent only when the service holds this list and the chosen row is
                    // its current track; pausing another row is ignored.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos);
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // No need to disconnect, as we might be playing again soon
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(pos);
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Clear position
                // Clear position resets the service's position when the chosen row is the current
                // track of this list. The row's cached progress is set to 0 whenever the cache
                // service is bound, and the adapter is redrawn when either reset happened.
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(pos);
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }

                        playlistPlaying = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            playlistPlaying = true;
                        } else {
                            playlistPlaying = false;
                        }
                    }

                    if (playlistPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12: // Download without playing
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    // Only downloadable items that are not live streams are fetched. A bound cache
                    // service starts the download directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY false starts the service.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", trackItem.uri);
                            i.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents whose intents match apart from extras and share a request
                        // code are reused by the system, so distinct codes keep each download's
                        // extras.
                        int requestCode = RequestCodes.next();

                        Playlist localPlaylist = playlist;
                        String title = trackItem.title;
                        // The PLAY intent carries everything the audio service needs to play this
                        // row after the download finishes: track index, player type, playlist id,
                        // manager action prefix and title, plus a nested PendingIntent that makes
                        // the manager load the saved playlist.
                        Intent i = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null,
                                this, AudioService.class);
                        i.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", pos);
                        i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

                        if (localPlaylist != null) {
                            i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13964_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }

                        // Intent that asks the playlist manager to load the saved playlist
                        Intent loadIntent = Radio13964_PlaylistManager.createLoadIntent(this, "Radio13964_playlist.json");
                        i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                // The cache service receives the PLAY PendingIntent to fire once
                                // the file is ready; without a bound service the same
                                // PendingIntent travels as AUTOPLAY_INTENT in a DOWNLOAD intent.
                                cacheService.download(trackItem.uri, false, true, pi);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling a download needs the bound service; there is no intent fallback as
                // for downloads and deletes.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            default:
                // Unhandled groups return the base class's answer, and every handled group returns
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }


    private static String getEventName() {
        // Builds the event name from the type: "Radio" lowercased gives "radio", which yields
        // "radio_event".
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }


    private Playlist.ShuffleMode getShuffleMode() {
        // Resolution order: the PLAYLIST_MODE preference, then the current playlist's mode, then
        // the service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant
        // makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers, which onCreate
        // running first guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13964_activity_title);

        // Set up player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from radio_controls into the music_controls stub before the
        // buttons are looked up, because the buttons live in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated view keep the id from its own
            // layout instead of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean activatePlaylistWaitTimer = false;

        // After recreation the dialog and fetch state come back from the bundle.
        // activatePlaylistWaitTimer ends up true when the track info dialog was showing or a fetch
        // was pending, and that changes the playlist age limit below.
        if (savedInstanceState != null) {
            activatePlaylistWaitTimer = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = activatePlaylistWaitTimer;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                activatePlaylistWaitTimer = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            String sTextToShow = statusText;
            // A restored status text is shown at once, before any service connection, so the title
            // survives rotation.
            if (sTextToShow != null) {
                setTrackTitle(sTextToShow);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is still loading or expanding, for example across a rotation, no new
        // request is made: its reply reaches PlaylistManagerReceiver after onStart registers it,
        // and a running expansion restarts the refresh animation.
        if (!Radio13964_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13964_track_types,
                    R.array.Radio13964_track_files);
            if (playlistExpandable) {
                // Try to load the saved playlist in case it's still fresh enough
                needRefreshAction = true;
                // The age limit is 1 day (86,400,000 ms) normally, and 0 when the track info
                // dialog was showing or a fetch was pending.
                loadPlaylist(!showingTrackInfo && !activatePlaylistWaitTimer ? TimeUnit.DAYS.toMillis(1) : 0);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio13964/" + "radio_playlist_15";
                expander = expander.fromResources(this, R.array.Radio13964_track_files,
                        R.array.Radio13964_track_titles,
                        R.array.Radio13964_track_descriptions,
                        R.array.Radio13964_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag still has to be computed; after recreation it
            // was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13964_track_types,
                        R.array.Radio13964_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio13964_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, matching the stream
        // used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the content ad to this activity if there is one
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tints come from the toolbar theme and are replaced once onToolbarSwatchReady
        // delivers a swatch.
        applyThemeColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int foreColor) {
        // A swatch color of -1 leaves the control bar background unchanged, but the tints are
        // still applied.
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(foreColor);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Always show the share button as an action, with its icon
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon((R.drawable.ic_share_black_24dp));
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set, and an animation requested
        // before the menu existed starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        // tracksChanged serves as the handled flag; items that leave it false, such as the shuffle
        // choices, are also passed to the base class.
        boolean tracksChanged = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    tracksChanged = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    tracksChanged = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    tracksChanged = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                tracksChanged = true;
                break;
            case R.id.refresh:
                // A manual refresh saves the scroll position first, so the re-expanded list can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                tracksChanged = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send command to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                tracksChanged = true;
                break;
            case R.id.share:
                String text = "";

                // The share text prefers the service's now-playing text, then appends the URI of a
                // remote current item. For example, "Song A" for a remote stream becomes the
                // listening_to text followed by a space and the stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(trackItem);
                }

                // An empty text falls back to the listening_to string with the station name for
                // themeColor.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                tracksChanged = true;
                break;

            default:
                break;
        }

        return tracksChanged || super.onOptionsItemSelected(item);
    }


    private boolean isNewBadHtml(String address) {
        // True for any non-null URI that differs from lastBadHtml; a null URI yields false.
        return address != null && !address.equals(lastBadHtml);
    }


    /**
     * Hand a newly loaded playlist to the audio service, keeping the current
     *  track and player state if the service was playing the same list.
     */
    private void updatePlaylistPlayerState(Playlist newPlaylist) {
        // The list is handed to the service when the service has no list, when it already holds
        // this exact object, or when it holds a list that isSamePlaylist matches; only in that
        // last case is the current track carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service holds any list but newPlaylist itself, the new list is handed
                // over only if it is the same playlist. Otherwise the service keeps what it is
                // playing.
                if (currentList != newPlaylist) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is found in the new list. If the old list's
                    // current index no longer points at the item the service is playing, the item
                    // is searched by identity, then by URI, giving -1 when absent; the index is
                    // applied only when isValidIndex accepts it.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state so that the adapter can show
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service's path for the name must exist as a file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    private boolean isPlaybackForPlaylist() {
        // True only when both the service and a playlist exist and the service's list is the same
        // playlist as this one; every broadcast and control decision for this screen hangs on this
        // check.
        boolean isPlayback = false;

        if (audioService != null && playlist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentList)) {
                isPlayback = true;
            }
        }

        return isPlayback;
    }


    /**
     * Receives the fetched info and shows it. The fetch state is cleared at once, and the rest
     * runs through the handler: the progress dialog is removed, the dialog fields are filled from
     * info, and the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String s = "";

                    removeDialog(3);

                    // Without info only the item title and description are shown and the
                    // statistics section stays empty, so onPrepareDialog hides it.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        s = "";
                    } else {

                        final String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A known song title is put under the item title after a blank line,
                            // for example "Station" + newline + newline + "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The statistics text has five lines: an online or offline status (online
                        // for any non-zero status), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        s += getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += newline;
                        s += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        s += newline;
                        s += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        s += newline;
                        s += getString(R.string.metadata_max_listeners, info.maxListeners);
                        s += newline;
                        s += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for track info built here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = s;
                    trackInfoDescription = item.description;

                    // The scroll offset starts at the top for fresh info, unlike a restored
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it; null or empty messages are skipped.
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


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // brought back after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clean up
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        if (id == 2) {
            // Each section (artist, album, year, statistics, description) shows its heading, line
            // and text only when its value is non-empty, and all three are hidden otherwise.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    // An empty title shows the track_has_no_title string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new description has
                            // been laid out and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Go get the track info
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask only when their URI differs from
                // lastBadHtml; otherwise the dialog is shown at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener delegate = new Radio13964$ShowTrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(delegate);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // Show what we had
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else { // Not a live stream
                    trackInfoItem = item;
                    final TrackInfoCallback delegate = new Radio13964$ShowTrackInfoCallback(this, item);
                    // Asset items are read through an AssetFileDescriptor. The path is the
                    // playlist folder joined to the URI, for example folder "music" and URI
                    // "a.mp3" give "music/a.mp3", and the URI alone is used without a folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(delegate);
                        infoTask = assetInfoTask;
                        AssetFileDescriptor afd = null;
                        try {
                            final String filename = item.uri;
                            final String filePath = this.playlist != null ? this.playlist.folder : null;
                            String fullPath = filePath != null && !"".equals(filePath)
                                    ? filePath + "/" + filename : filename;

                            afd = getAssets().openFd(fullPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched by URI with RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(delegate);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Post this so we show a toast after the progress dialog goes away
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.error_no_item));
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Any running fetch is cancelled so that its result is not delivered to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (refreshBlinker != null) {
            refreshBlinker.stop();
        }
        trackInfoItem = null;
        audioService = null;
        // The playlist receiver may still be registered here, because onStop keeps it while no
        // playlist has arrived yet.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }


    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    private void stopRefreshAnimation() {
        // Stopping also drops any deferred request, so a menu created later does not start the
        // animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, which becomes the shared audioService
            // field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A service already paused on this list starts the elapsed time blinking at once.
            if (audioService != null &&
                    isPlaybackForPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused) {
                if (refreshBlinker != null) {
                    refreshBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();

                // If the service holds a non-empty list that is the same playlist, the screen
                // adopts the service's object so that both share the current index and state. If
                // the service's list is empty or missing, the service receives this playlist. A
                // different non-empty list is left playing untouched.
                if (currentList != null && currentList.size() != 0) {
                    boolean sameList = playlist.isSamePlaylist(currentList);
                    if (sameList) {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play follows the same rule as refreshList: the requested track plays if the
                // service is stopped or paused on another list, and the request is consumed either
                // way; a pending auto-play starts track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service first switches to "audio_cache.dat" and merges
            // "Radio13964_cache.dat", so that the sync task below checks the merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio13964_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13964.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHelper = null;
        }
    };


    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved and shown
        // again later.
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


    private void updateNowPlayingUi() {
        // Nothing is updated unless the service is playing this list. The title is written only
        // while trackTitleView is null, that is after onStop or playTrack cleared it.
        if (audioService != null
                && isPlaybackForPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time = "0:00";
                int pos = audioService.getPosition();
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                }
                setTimeText(time);

                // The progress loop first runs 1000 ms after this call, and progressUpdater keeps
                // it going while the service plays.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000l);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is running for this list; in every other case play shows
        // and pause is hidden.
        boolean havePlaybackForList = isPlaying && isPlaybackForPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (havePlaybackForList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (havePlaybackForList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Build a string that describes what's playing, composed from the
     *  track title, album, artist and year.
     * @return Now playing string
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        // Title "Song" with album "Live" and artist "Band" gives "Song (Live, Band)", and with
        // only the artist it gives "Song (Band)". A remote item's URI is appended after a space.
        // Without a title the URI alone is used. The result is always wrapped in the listening_to
        // string, even when empty.
        boolean hasAlbum;
        String details;
        String text = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";

                    title = details;
                }
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                text = title;
            } else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Set the repeat mode for the service and the playlist, and remember it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusToast != null && statusToast.length() > 0) {
            showToast(statusToast);
        }
    }


    /**
     * Set the shuffle mode so that it affects the currently playing list, and remember it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentList;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        } else {
            currentList = null;
        }
        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusToast != null && statusToast.length() > 0) {
            showToast(statusToast);
        }
    }


    /**
     * Final step of setting a track as a sound, with type as a sound type (1, 2 or 4). In order it
     * needs mounted external storage, a playlist, a valid position, a track that is not a live
     * stream and, for ringtones, phone service. Only then does SetRingtoneService receive the
     * item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setItemAsSound(int pos, int type) {
        Intent intent;
        String name;
        AudioItem item;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        name = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Send command to set item as sound
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {

            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the playlist to the service and starts at the playlist's
                        // current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // Send command to start the service
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // No need to disconnect, as we might be playing again soon
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Send command to stop
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service while it plays this list; otherwise only
                    // the playlist's own current index moves and the rows are redrawn to show it.
                    if (isPlaybackForPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaybackForPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                    // the saved mode, and shows a toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // starting from OFF when there is no playlist or mode.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }

        }
    }


    /**
     * Brings the cache states of the playlist's items in line with the
     *  cached files and the audio service's playback.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13964 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the playing item is the placeholder
                    // from AudioItem.empty(), and playing-state updates below are skipped anyway
                    // because playlistPlaying is false.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before every item so that onStop's cancel ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete entry loses its complete flag when caching is
                                // disabled or its file is gone. A DOWNLOADED entry that is not
                                // marked complete becomes complete when its file exists, and it is
                                // reset to NONE otherwise.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto download is
                                // enabled and the item is downloadable and not a live stream.
                                // PLAYING or STREAMING entries are marked STOPPED unless they
                                // belong to the item this list is playing right now.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlayingItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played from this list is marked STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused; in any other
                            // service state the entry keeps its state.
                            if (playlistPlaying && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run: complete entries with
                    // files present are skipped, other complete entries lose the flag, and
                    // DOWNLOADED entries become complete or NONE depending on their file.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The result is the boxed boolean from doInBackground; a cancelled task or a missing
            // RecyclerView skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
