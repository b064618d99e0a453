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
 * The activity is its own click listener for the transport buttons and is passed to
 * PlaylistAdapter three times, as the row click listener, the context menu listener and the
 * context, so row taps land in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Shoutcastradio_1599840280_fc8418206a extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Playlist playlist;
    private String statusText;
    private Toast toast = null;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either when the service connects or when the list is refreshed, and reset to
     * -1 there whether or not playback was started.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, the first connect or refresh starts track 0 and
     * clears the flag; onCreate always sets it false.
     */
    private boolean playFirstOnConnect;
    /**
     * Icon and text color for the control strip; applyThemeColors, called at the end of onCreate
     * and again from onToolbarSwatchReady, replaces this initial value.
     */
    private int toolbarIconColor = (int)0xdfffffff;
    /**
     * Background color last applied to the music_controls strip; only set when
     * onToolbarSwatchReady gets a real swatch.
     */
    private int toolbarSwatch;
    /**
     * Derived from toolbarIconColor by applyThemeColors, using the toolbar theme's accent when
     * that theme attribute resolves.
     */
    private int toolbarAccentColor = (int)0xdfffffff;
    /**
     * True between onServiceConnected and onStop (or a disconnect); playTrackAt and onStart bind
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued so onStart does not bind a second time while the connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService = null;
    /**
     * Non-null only while registered; onStart registers when null and onStop unregisters and nulls
     * it, which keeps registration to one at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheListener;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it is carried across recreation in the instance state.
     */
    private boolean progressPending;
    /**
     * True when the track resources describe a list that must be expanded by the playlist manager
     * rather than built directly; it decides whether loads, saves and onRestart reloads happen.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentNavHelper = new MivorioActivity.ParentChecker();
    /**
     * These flags gate the matching context menu entries and their handlers: when one is false the
     * entry is not added, and a selection for its group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Chooses between a share action pinned in the action bar and no share item at all.
     */
    private boolean shareInActionBar = false;
    /**
     * Index of the station whose name the share fallback text uses; -1 until onCreate fills it
     * from StationNames.getDefaultIndex.
     */
    int appTheme = -1;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick, so successive ticks
     * alternate visible and invisible.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed-time text while playback is paused; every other state stops it and forces
     * the text visible so it never stays hidden mid-blink.
     */
    private BlinkTimer titleBlinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and reposts itself only while isPlaying() is
     * true, so the loop ends by itself on pause or stop. A position of -1 means none and shows
     * "0:00"; when seekBar is absent the time view carries the repost instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialog or the system settings screen; -1 in both means nothing is pending, and
     * every ending path resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Registered in onStart for the two ringtone service actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart for state, text, position, track and error broadcasts from the
     * playback service, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a second screen playing a
            // different list does not repaint this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw, since the name is used as it stands.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing a new track: show its title, switch to the pause button, end any
                    // pause blink and reset seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The view is forced visible after stopping the blinker, because the last
                        // tick may have left it invisible.
                        if (titleBlinkHandler != null && timeCurrentView != null) {
                            titleBlinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinkHandler != null && timeCurrentView != null) {
                            titleBlinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause only the blinker starts; the time text keeps the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkHandler != null) {
                            titleBlinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinkHandler != null && timeCurrentView != null) {
                            titleBlinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text;
                        // for example a title "Morning Show" becomes "" while the placeholder
                        // stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so each row's playing or paused indicator
                // follows the service; recyclerView is set in onCreate and is not null-checked
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; a real text arriving
                // while the service is stopped is blanked, unless the title is already the
                // placeholder.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                // The error message takes the title's place; a missing message leaves the title
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    } ;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * The gate used by the receivers, buttons and UI refresh: true only with a bound service, a
     * loaded list, and a service list from the same source according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Receives results from the playlist manager service; it is the one receiver onStop can leave
     * registered, so a load that finishes while stopped is still picked up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the comparison is with the list shown
                // until now; a service with no playlist at all also counts as playing this one.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Each loaded list gets repeat OFF and the shuffle mode from getPlaylistMode,
                // whatever the stored list carried.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle =  getPlaylistMode();

                // The loaded list comes through the manager's shared static slot, not through the
                // intent; null means nothing to apply and the broadcast is ignored.
                Playlist loadedPlaylist = Shoutcastradio_1599840280_fc8418206a_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Merging before the adapter sees the list moves its current index to the
                    // service's track first, so the right row is marked on the first draw.
                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The merged list is written back through the manager so the file holds the
                    // current index and modes.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        // The service is switched only when it was on this list or had none, so a
                        // different station's playback is left alone.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused service sends no new state broadcast here, so the blinker is
                    // restarted by hand after a reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkHandler != null) {
                            titleBlinkHandler.start();
                        }
                    }

                }
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list (or one too old) makes the activity ask for a fresh expansion,
                // which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save step, because expandPlaylist
                // asks the manager to save after expanding.
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist loadedPlaylist = Shoutcastradio_1599840280_fc8418206a_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops on every expanded broadcast, even when the shared slot
                // turned out empty.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the refresh animation, and other statuses are ignored.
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
    } ;

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up, while Cancel, back
     * or outside touch clear the pending request.
     */
    private void requestWriteSettingsPermission(int typeToSet, int trackInContextMenu) {
        pendingPermissionCode = typeToSet;
        pendingTrackIndex = trackInContextMenu;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, so the listener must switch on which; a dismissal without a
     * button goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3), asking for storage permission
     * first if needed. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was wanted; for example type 2 with
     * permission already granted calls setTrackAsSound with TYPE_NOTIFICATION and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms, using the
            // stored pendingPermissionCode as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840280_fc8418206a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // type is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else {
            // Permission already granted
            switch (type) {
                // Codes other than 1, 2 and 3 match no case and nothing is set, but the pending
                // request is still cleared below.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; false only when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Track info dialog state: the texts shown in dialog 2 and its scroll offset, all saved in
     * onSaveInstanceState and restored in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog 3 is up; non-null means a
     * fetch is in progress, and it is cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from AudioItemCallback.onError, possibly off the main thread, hence volatile;
     * isNewBadHtml compares an item's uri with it to decide whether a stream lookup is tried
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * This reconciles a freshly loaded or expanded playlist with the one the service already
     * holds, so a reload does not lose the track being played. If the service's list belongs to a
     * different source (isSamePlaylist is false), nothing is changed and the service keeps its own list.
     */
    private void mergePlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons on every merge where the service already has a
                // list.
                Playlist.prepare();
                // When the service already holds this very object there is nothing to look up;
                // only the playback state is copied below.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A different source leaves both lists untouched, and the method returns
                        // before setPlaylist, so the service keeps playing its own list.
                        return;
                    }

                    // find the target track in the new playlist if possible
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the new list is searched by item and then by
                    // uri; for example, if the service plays a stream whose entry moved from index
                    // 4 to 2, indexOf finds 2.
                    if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            targetIndex = playlist.indexOf(serviceItem);
                            if (targetIndex == -1) {
                                targetIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            // With no current item there is nothing to find, and -1 leaves the new
                            // list's index unchanged below.
                            targetIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(targetIndex)) {
                        playlist.setCurrentIndex(targetIndex);
                    }
                }
                // Copying the state lets the rows of the new list show playing or paused without
                // waiting for a broadcast.
                playlist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list, so a newly loaded list becomes the
            // service's list right away.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService; take its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service instance; the steps below null-check
            // audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handover, so it only paints when the service was already on
            // this list.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkHandler != null) {
                    titleBlinkHandler.start();
                }
            }

            // Three cases: a service without tracks is given this list; a service on the same
            // source is kept, and the activity and adapter adopt its list object so both work on
            // one instance; a service on another source is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)){
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay starts only when the service is stopped, or paused on a
                // different list, so an ongoing session is not cut off; the request is dropped
                // either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service first switches to the shared cache file and then merges this
            // activity's own cache file into it, before the sync task reads any entry.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840280_fc8418206a_cache.dat");
            // A new sync task is started on every connect; onStop cancels the last one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840280_fc8418206a.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * One Toast is reused, so a rapid series of messages replaces the text on screen instead of
     * queuing several toasts; empty or null text is not shown.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found yet, since it is saved in the
     * instance state and compared with no_track in several places.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, adds the uri for
     * remote items, and wraps the result in listening_to. For example title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)", and a remote item adds a space and its uri.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False when the cache service is not bound, the name is null or empty, or the file is gone
     * from the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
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
     * Always returns "radio_event": the lower-cased "Radio" plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Initializes the Activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840280_fc8418206a_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control strip is inflated into the stub's place; with NO_ID as inflated id the
            // inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be absent from the layout, hence the null checks; updatePlayPauseButtons
        // looks play and pause up again if these are null.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = StationNames.getDefaultIndex(this);
        }

        // True when a track info fetch was running at save time; it forces the stored list to be
        // reloaded with a maximum age of 0.
        boolean startPlaying = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startPlaying = true;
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // Requests are started only when the manager is idle; if it is already loading or
        // expanding, its broadcast will deliver the list to the receiver registered in onStart.
        if (!Shoutcastradio_1599840280_fc8418206a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840280_fc8418206a_track_types,
                    R.array.Shoutcastradio_1599840280_fc8418206a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours: a stored list older than that is not used, and the
                // manager reports PLAYLIST_NOT_LOADED, which starts an expansion.
                long maxAge = 86400000;
                if (showingTrackInfo || startPlaying) {
                    // With 0 the stored list is always treated as too old, so an expansion follows
                    // when a dialog or fetch is being restored.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays
                // and shown without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840280_fc8418206a/radio_playlist_34";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Shoutcastradio_1599840280_fc8418206a_track_files,
                        R.array.Shoutcastradio_1599840280_fc8418206a_track_titles,
                        R.array.Shoutcastradio_1599840280_fc8418206a_track_descriptions,
                        R.array.Shoutcastradio_1599840280_fc8418206a_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the list id, and expandPlaylist sets the same id, so both
                // ways of building give the list the same identity.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are computed; after recreation
            // they have already been restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840280_fc8418206a_track_types,
                        R.array.Shoutcastradio_1599840280_fc8418206a_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion started by an earlier instance.
            if (Shoutcastradio_1599840280_fc8418206a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 equals (int)0xffffffff, so applyThemeColors takes its theme branch and reads the text
        // color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Display rotation recorded in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the current list to the service and starts it at the list's
                    // current index, or 0 when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Previous and next go to the service only when it plays this list; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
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
                    break;
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no list it
                // acts as if the mode were OFF.
                case R.id.indicator_repeat: {
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action in its group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the track index in its item id, which onContextItemSelected decodes; the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means the entry did not come from this menu and is
        // passed on.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 shown, and onPrepareDialog for id 3
        // starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first check the write-settings grant and then storage permission; for
        // example, group 3 without the grant opens the settings screen, and onActivityResult
        // continues with setRingtoneWithPermission(3, index).
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            // When getShareText yields nothing, the share falls back to
                            // listening_to with the station name for appTheme.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, appTheme)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it when done: the play intent is wrapped in a
            // PendingIntent that the cache service fires, and only cacheable items that are not
            // live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep the play and
                        // load PendingIntents distinct, so neither is matched with or overwrites
                        // the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599840280_fc8418206a_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code, lets the playback
                        // side reload this list from its JSON file by way of the manager.
                        Intent loadIntent = Shoutcastradio_1599840280_fc8418206a_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599840280_fc8418206a_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download request goes out as an intent with the uri, the autoplay
                            // flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, under the same cacheable and not-live conditions.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets saved progress: for the playing track both the service position and the cache
            // progress, for any other track only the cache progress, which needs the bound cache
            // service; rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            // Deletes the cached copy, directly or through a DELETE intent to the cache service
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Group ids handled nowhere above fall through to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * False for null, and false when the uri equals the last recorded failure, which stops a live
     * stream lookup from being retried over and over.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Repeat mode goes to the service, to this list and to the shared preferences; commit writes
     * synchronously, so the saved value is in place before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle is set on this list and separately on the service's list, since the two can be
     * different objects.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the stored JSON list if it is younger than maxAge milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840280_fc8418206a_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840280_fc8418206a_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Builds the seed list from the asset path and stores it in the shared slot before starting
     * the service, then passes the resource array ids so the manager can expand it and save the
     * result to the JSON file.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599840280_fc8418206a_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840280_fc8418206a/radio_playlist_34";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist sharedPlaylist = expander.build();
        Shoutcastradio_1599840280_fc8418206a_PlaylistManager.setSharedPlaylist(sharedPlaylist);

        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840280_fc8418206a_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840280_fc8418206a_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840280_fc8418206a_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840280_fc8418206a_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840280_fc8418206a_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new list, so scroll and row views are
     * kept; the saved scroll position is reapplied each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840280_fc8418206a));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ((adapter) != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            // no use plowing forward
            return;
        }

        // A pending autoplay starts here only while the service is preparing, or paused on another
        // list; the request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !playingThisList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstOnConnect = false;
        }
        else if (playFirstOnConnect) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !playingThisList)) {
                playTrackAt(0);
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Preference file shared by the audio screens, holding the repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode comes first, then this list's or the service's. The result is applied to
     * every list loaded or expanded here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved value wins over the list's or the service's mode; it must name a ShuffleMode
        // constant, or valueOf throws. For example a saved "SHUFFLE" gives SHUFFLE even when this
        // list is sequential.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so each screen keeps its own scroll
        // position; it defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scroll = prefs.getInt("listIndex", 0);
           if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
    }

    private void saveListPosition() {
        // keep scroll position for the next time this activity is created
       if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as on an empty list, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The list's playback state name and current index are saved next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position is kept even if the process is ended
        // afterwards.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is either pinned in the action bar with its icon or removed; the refresh item
        // stays only for lists that need it.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh animation asked for before the menu existed starts now that
            // refreshMenuItem is set.
            if (progressPending) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no current-track jump and always answers with the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshPlaylistView
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers the track the service is playing, then the playlist's
                // current item. With neither, it falls back to listening_to with the
                // StationNames.getName text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, appTheme)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items report false after setting the mode, so the superclass also gets
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started in requestWriteSettingsPermission;
        // with the grant, the stored request continues into the storage permission step, and
        // without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used as permission request codes; a denial sets
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list is reloaded: an EXPANDED status starts a
        // fresh expansion, SAVED loads the stored list if younger than 24 hours, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840280_fc8418206a_PlaylistManager.readStatus(this);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with the "material" key, whether a parent screen can be reached.
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Shoutcastradio_1599840280_fc8418206a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The list's current index is set even without a bound service, so the row is marked and a
     * later play button press starts it.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an item or a service nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(startServiceIntent);
            // Dropping the view reference makes updatePlaybackUi look the title view up again and
            // refresh the title, which it does only when trackTitleView is null.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // paints the UI; when bound, the UI is painted now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Paints only when the service plays this list: the title when trackTitleView is null, the
     * elapsed time, and, while playing, the first tick of progressUpdater after one second.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing, the play button otherwise, so
        // exactly one of the two is visible when both exist.
        final boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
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
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a remembered request, so a menu created after a finished load does not start
        // a stale animation.
        progressPending = false;
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840280_fc8418206a_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840280_fc8418206a_playlist.json");
        // The list travels through the shared static slot and the intent carries only the file
        // name, so the slot is set before the service starts.
        Shoutcastradio_1599840280_fc8418206a_PlaylistManager.setSharedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The sync task started by the last cache connection; onStop cancels it and clears the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's tracks in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute; doInBackground reads the activity's fields from the
         * background thread through it.
         */
        Shoutcastradio_1599840280_fc8418206a activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepCached decides whether complete entries stay complete; autoCache decides
                // whether queued entries are downloaded now.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                // A complete entry stays complete only while cached tracks are kept
                                // and its file still exists on disk. Otherwise it is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    // For example, an entry marked complete whose file was removed
                                    // is marked incomplete, and the row is redrawn.
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(track, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but not yet complete entry becomes complete if
                                    // its file exists and caching is on; otherwise its state goes
                                    // back to NONE.
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(track, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(track, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only for cacheable items that
                                // are not live streams.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !current)) {
                                    activity.audioCacheService.setState(track, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // entry is left as it is.
                            if (servicePlaylist && current) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(track, newState);
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only complete and downloaded entries are reconciled.
                    // Playing markers are left as they are.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (activity.audioCacheService.hasItem(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                if (cacheItem.complete) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(track, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(track, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(track, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refreshNeeded;
        }

        @Override
        protected void onPostExecute(Boolean refreshNeeded) {
            // Rows are redrawn only when something changed and the task was not cancelled by
            // onStop.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read fresh on each start, so a change made on another screen takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the playback service if
        // needed.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start; onStop unbinds it once the connection has
        // arrived.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null (the playlist receiver once a playlist is set), so no receiver is
        // registered twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Paints from the service if it is already bound; otherwise onServiceConnected does it.
        updatePlaybackUi();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it comes from expansion and is loaded, and the
        // manager is not already saving or expanding. This avoids racing a save against a write
        // already in progress.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840280_fc8418206a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop at its next isCancelled check and keeps onPostExecute from
        // redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so that later lookups go through findViewById again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any remembered request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its result does not open a dialog on a finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinkHandler.stop();
        // The playlist receiver that onStop left registered while a load was pending is
        // unregistered here.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Checks in order: storage mounted, a list, a valid index, not a live stream, and a phone
     * radio for ringtones only. For example, a notification sound works on a device without
     * telephony, while a ringtone there gets the unable_to_set_ringtone_on_wifi toast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist servicePlaylist = playlist;
            if (servicePlaylist != null) {
                AudioItem item = servicePlaylist.isValidIndex(trackIndex) ? servicePlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                            // The list's folder is passed along with the item.
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", servicePlaylist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 (0xffffffff) means no color given: the toolbar theme's text color is used, and if the
        // theme attribute does not resolve, toolbarIconColor keeps its earlier value.
        if (swatchColor == (int)0xffffffff) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarIconColor = swatchColor;
            }
        }
        else {
            toolbarIconColor = swatchColor;
        }

        // The accent falls back to the icon color and is replaced by the toolbar theme's accent
        // when that theme resolves.
        toolbarAccentColor = toolbarIconColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView timeDuration = (TextView) findViewById(R.id.time_current);
        if (timeDuration != null) {
            timeDuration.setTextColor(toolbarIconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int iconColor) {
        // A swatch of -1 (0xffffffff) means none, and the strip background is left as it is; the
        // icon color is applied either way.
        if (swatch != (int)0xffffffff) {
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Can be reached from a task callback, so the dialog swap is posted to the main thread:
     * progress dialog 3 is removed, the texts are filled, and dialog 2 is shown from the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //Remove pre-existing dialog
                    removeDialog(3);
                    populateTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //Show dialog
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without stream info, the section for it is left empty, and onPrepareDialog then hides it.
     * With info, the song title follows the title after a blank line. The stats go one per line:
     * status, current and unique listeners, peak, maximum, bitrate.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
        // The empty marker is compared by identity, so only the TrackInfo2.empty() instance counts
        // as empty here, besides null.
        if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // For example title "Radio One" and song "Song X" give "Radio One", a blank line,
                // then "Song X".
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status shows as online and 0 as offline.
            int onlineStringId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(onlineStringId);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += lineSep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Stream info carries no tag fields, so artist, album and year are blanked and their
        // sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. The OK button and cancel clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section shows its heading, divider and text only when its text is
                // non-empty, otherwise all three are hidden, so no empty heading appears.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tracktitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tracktitle != null) {
                        // An empty title shows the track_has_no_title text.
                        String title =  (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        tracktitle.setText(title);
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (trackYear != null) {
                            trackYear.setVisibility(View.GONE);
                        }
                    }

                    View castHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View castLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView cast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (castHeader != null) {
                            castHeader.setVisibility(View.VISIBLE);
                        }
                        if (castLine != null) {
                            castLine.setVisibility(View.VISIBLE);
                        }
                        if (cast != null) {
                            cast.setText(trackInfoShoutcast);
                            cast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (castHeader != null) {
                            castHeader.setVisibility(View.GONE);
                        }
                        if (castLine != null) {
                            castLine.setVisibility(View.GONE);
                        }
                        if (cast != null) {
                            cast.setVisibility(View.GONE);
                        }
                    }
                    View headerDescription = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerDescription != null) {
                            headerDescription.setVisibility(View.VISIBLE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout, when the scroll
                                // view can reach it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerDescription != null) {
                            headerDescription.setVisibility(View.GONE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Every time dialog 3 is prepared, including on recreation with a restored
                // trackInfoItem, a fetch starts for the stored item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // see if we've already tried this one so we don't get stuck in a loop
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask asyncTask = new StreamInfoTask(new AudioItemCallback(this, item));
                            trackInfoTask = asyncTask;
                            asyncTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoHandler callback = new TrackInfoHandler(this, item);
                        // Asset tracks are read from the app's assets, under the list's folder
                        // when there is one; for example folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask asyncTask = new AssetInfoTask(callback);
                            trackInfoTask = asyncTask;
                            try {
                                String urlString = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    urlString = playlistFolder + "/" + urlString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(urlString);
                                asyncTask.execute(afd);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any other track is looked up remotely by its uri.
                            RemoteInfoTask asyncTask = new RemoteInfoTask(callback);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, and TrackErrorRunnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new TrackErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Receives the stream lookup result for one item; a result opens the info dialog, and an error
     * of type -3 or -1 records its message in lastBadHtml, while other error types are ignored.
     */
    static final class AudioItemCallback implements StreamInfoTask.ResultListener {
        final Shoutcastradio_1599840280_fc8418206a owner;
        final AudioItem item;
    
        AudioItemCallback(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
    			AudioItem item) {
            owner = shoutcastradio_1599840280_fc8418206a;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result) {
        	owner.showTrackInfo(item,result);
        }
    
        @Override
        public final void onError(String message, int type) 
        {
        	if ((type==-3) || (type==-1)) {
        		owner.lastBadHtml =  message;
        	}
        }
    }

    /**
     * Fills the dialog texts from a tag lookup, closing progress dialog 3 and opening dialog 2; a
     * null result blanks artist, album and year, and the stream statistics are always cleared.
     */
    static final class TrackInfoHandler implements TrackInfoCallback {
        final Shoutcastradio_1599840280_fc8418206a owner;
    
        final AudioItem item;

        TrackInfoHandler(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
    			AudioItem item) {
            owner = shoutcastradio_1599840280_fc8418206a;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (result != null) {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }else{
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Fallback when a track's data cannot be read: closes progress dialog 3 and shows dialog 2
     * with only the item's title and description.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Shoutcastradio_1599840280_fc8418206a owner;
    
        final AudioItem item;

        TrackInfoRunnable(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
    			AudioItem item) {
            owner = shoutcastradio_1599840280_fc8418206a;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
}
