/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloads and cached files for the same rows. The playlist is
 * either built directly from resource arrays in onCreate, or loaded and expanded by
 * Radio83704_PlaylistManager, whose result comes back as a local broadcast and replaces the
 * activity's playlist. When the services connect, the activity and the audio service are brought
 * onto one shared Playlist object, and broadcasts from the audio service then update the buttons,
 * seek bar, elapsed time and title. Row context menus open a track info dialog, set a ringtone,
 * notification or alarm sound after permission checks, share, and manage cache downloads. onStart
 * binds the services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so most service-dependent code must cope with a null service.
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
 * Serves as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the row click and row context menu listener that PlaylistAdapter calls back
 * into.
 */
public class Radio83704 extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    /**
     * File name under which the playlist manager loads, saves and expands this screen's playlist.
     * It is passed in every load, save and expand intent and in the load PendingIntent built for
     * download-then-play, so all of them must keep using the same name.
     */
    public static final String FILENAME = "Radio83704_playlist.json";

    /**
     * A value of -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and the
     * share actions use it to look up the station name when no track label is available.
     */
    int themeId = -1;

    /**
     * Null until onCreate builds it or the manager delivers it. It is replaced by the service's
     * own Playlist object when the two match on connection, and by the manager's playlist on the
     * LOADED and EXPANDED broadcasts, so code must not cache references to an older instance.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder when the player connection comes up and set back to null in onDestroy;
     * nearly every playback action checks it for null first and does nothing, or falls back to a
     * local change, when it is missing.
     */
    private AudioService audioService;
    /**
     * When this is null, cache actions are sent as intents to AudioCacheService with startService
     * instead of being called directly, so the download and delete menu actions work even before
     * the cache service has connected.
     */
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarSwatchColor;
    private int toolbarTextColor;
    private int toolbarIconColor;

    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggles the elapsed-time view on each tick. It is started for the Preparing, Playing and
     * Stopped states and stopped for Paused and when the service is found paused on connection.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms for as
     * long as the service reports that it is playing, so the loop ends by itself when playback
     * stops.
     */
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * True while the track info dialog is on screen. It is saved in the instance state so
     * onPrepareDialog can refill the dialog after recreation, and cleared when the dialog is
     * dismissed or cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text of the last track info dialog. They are written by
     * showTrackInfo, read by onPrepareDialog and carried through onSaveInstanceState, so a
     * rotation redraws the same content without fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied after layout when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value restored from the bundle tells onCreate
     * that a fetch was under way, which makes it load the playlist with a max age of 0 instead of
     * 24 hours.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the key "LastBad7Html" and compared against stream URIs in
     * isNewBadHtml to decide whether a live stream's info has to be fetched.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state to restore the title,
     * and compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; it is set when the
     * playlist comes from the manager.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set, and it is kept across
     * recreation.
     */
    private boolean progressActive;
    /**
     * True when the track arrays list a playlist file to expand. The playlist then goes through the
     * manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshList starts track 0 once and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * serviceBound is set once the player connection reports a connection, and serviceBinding
     * while a bind is in flight; onStart checks both so that it does not bind the player twice.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    private CacheConnection cacheServiceHelper;
    /**
     * Reconciles cache entries with the files on disk. It is started on each cache service
     * connection and cancelled in onStop so it doesn't outlive the bound service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which context menu entries exist. As set in the constructor, only sharing
     * is enabled, so onCreateItemContextMenu adds no ringtone, notification or alarm entries
     * unless the flags are changed.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareInMenu;
    /**
     * The permission request code and the playlist row index kept across the rationale dialog, the
     * system permission prompt and the write-settings screen. Despite its name,
     * pendingRingtoneType holds the row index. -1 in either field means no request is pending, and
     * every path clears both when it ends.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode;

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog: the
     * first is the finished track info dialog, the second the progress dialog shown while the info
     * is fetched.
     */
    private static final int PD_TRACK_INFO = 2;
    private static final int PD_GETTING_INFO = 3;

    /**
     * Request codes for the storage permission. Each one selects the sound type that is set once
     * permission is granted, both in checkPermissionThenSetRingtone and in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request when this code comes back.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The sound types passed to SetRingtoneService. getRingtoneTypeName switches on these two and
     * TYPE_ALARM, so all three must stay distinct constants.
     */
    private static final int RINGTONE_MOBILE_BROADBAND = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_WIFI = RingtoneManager.TYPE_NOTIFICATION;

    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to run dialog changes on that thread.
     */
    private final Handler handler;
    private static boolean isFirstLaunch = true;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of the service connection and refreshList first sees both a playlist and
     * a service.
     */
    private int autoPlayTrack;

    /**
     * Sets the defaults and builds the connection and runnable objects once. Because they are
     * fields, bindService and unbindService in the lifecycle methods are given the same
     * ServiceConnection instances.
     */
    public Radio83704() {
        toolbarIconColor = -536870913;
        toolbarTextColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareInMenu = true;
        blinkState = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        playerMode = PlayerType.STREAM;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service instance is taken from the binder's serviceReference; the null
                // checks below cover a call that yields no service.
                Radio83704.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // The UI is refreshed before the playlists are reconciled, so the controls reflect
                // the service's state even when no playlist exists yet.
                updatePlaybackUi();

                // If the service is paused on this playlist, the blinking is stopped so the
                // elapsed time holds still.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null)
                            blinkRunnable.stop();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist libPlaylist = audioService.getPlaylist();

                    // A non-empty service playlist that matches is adopted as the activity's own
                    // object, so both sides share one Playlist and the adapter shows the service's
                    // current row. A null or empty service playlist is replaced by the activity's.
                    // A non-empty one that doesn't match is left alone.
                    if (libPlaylist != null && libPlaylist.size() != 0) {
                        if (playlist.matches(libPlaylist)) {
                            playlist = libPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if ((null != adapter))
                                adapter.setPlaylist(libPlaylist);
                        }
                    }

                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A pending auto-play is consumed here whether or not it plays. For example,
                    // if the activity was launched with AutoPlayTrack 2 and the service is
                    // stopped, track 2 starts; if the service is already playing, the request is
                    // dropped and autoPlayTrack returns to -1.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared here; the audioService reference is kept until
                // onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Once this connects, cache actions are called directly instead of being sent as
                // service intents.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                // The service is switched to the shared cache file before this screen's cache file
                // is merged into it, and the sync task starts last so that it checks the merged
                // entries.
                audioCacheService.switchToFile("audio_cache.dat");

                audioCacheService.loadAndMerge("Radio83704_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // The task reads the playlist and both services through this field, so it must be
                // set before execute.
                cacheSyncTask.activity = Radio83704.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheServiceHelper = null;
            }
        };
        blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // blinkState starts false, so the first tick hides the view, the next shows it,
                // and so on; once the view has been released the tick does nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // With a seek bar, the bar and the text are both updated; without one, only the
                // elapsed-time text is. Each branch reschedules through the view it used.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        // A position of -1 means the service has none, and the text then shows
                        // "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);

                        return;
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service first, then starts
                    // the play action at the playlist's current index, or at 0 with no playlist.
                    // startService keeps the service running after the activity unbinds.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra(
                            "com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents to the service class even though it is
                    // bound, so they go through the same path as the service's other actions.
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are forwarded to it.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback; with no playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. setPlaybackMode persists the
                // choice and shows the toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the current mode counts as OFF, so a tap moves to ONE_TRACK and still updates
                // the service and the saved preference.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();

            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // A row with an item gets its title as the header and a track info entry; without
                // one, only a generic header is set.
                menu.setHeaderTitle(item.title);

                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs hasTelephony to be true, because setting a ringtone is
            // refused on devices it reports as having no phone.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means the item did not come from a row, so the item is passed to the
        // superclass.
        boolean handled = true;
        int index = item.getItemId();

        if (-1 != index) {
            switch (item.getGroupId()) {
                // Track info: the item is remembered and the progress dialog is shown;
                // onPrepareDialog then starts the fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(PD_GETTING_INFO);
                        }
                    }

                }; break;

                // Setting a sound takes two permissions in turn: write-settings first, and then
                // the storage permission, which is checked in checkPermissionThenSetRingtone.
                // Without write-settings the user is sent to the system screen, and
                // onActivityResult continues the request.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                }; break;

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                }; break;

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                    }
                }; break;

                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // The share text is the track label, falling back to "listening
                                // to" plus the station name when the label is empty.
                                String songText = buildTrackLabel(audioItem);

                                if ((songText != null) && (songText.length() == 0))
                                    songText = getString(R.string.listening_to, StationNames.getName(this, themeId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                }; break;

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Delete cache: a direct call when the cache service is bound,
                            // otherwise a DELETE intent carrying the item's URI.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            else
                                audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }; break;

                case 13: {
                    // Cancelling a download works only while the cache service is bound; otherwise
                    // it does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }; break;

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only cacheable items that are not live streams can be downloaded,
                        // because a live stream has no finite file to store.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }; break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: the service is given a PendingIntent that plays
                            // this index once the download finishes. Two codes from
                            // RequestCodes.next() are used so that the play and load
                            // PendingIntents, and those from earlier menu picks, don't collapse
                            // into one shared PendingIntent.
                            int requestCode = RequestCodes.next();
                            // The playlist and title are captured so that the play intent carries
                            // enough to resume this screen's playlist: its id, the manager's
                            // preference name and the row's title.
                            Playlist libPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

                            if (null != libPlaylist)
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", libPlaylist.id);

                            playIntent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83704_PlaylistManager.getPreferencesName());

                            if (null != trackTitle && !trackTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);

                            // The load PendingIntent travels inside the play intent under
                            // PLAYLIST_LOAD_INTENT, so the service can be given the manager's load
                            // request for this screen's playlist file along with the track.
                            Intent loadIntent = Radio83704_PlaylistManager.createLoadIntent(this, FILENAME);
                            int loadRequestCode = RequestCodes.next();

                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    loadRequestCode,
                                    loadIntent,
                                    0);

                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (null != pendingIntent) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, the PendingIntent is passed
                                    // directly; otherwise it goes in the DOWNLOAD intent as
                                    // AUTOPLAY_INTENT, with AUTOPLAY set to true.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }

                                else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();

                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }; break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // Progress is reset in the cache for the item's file. Playback is also
                        // reset when the service holds this playlist and the index is its
                        // current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);

                            changed = true;
                        }
                        else if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        // The list is redrawn only when the progress was reset, so the row drops
                        // its old progress marker.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }; break;

                // Groups 14 and 15 both play the selected row through playTrack.
                case 14:
                case 15: {
                    playTrack(index);

                    getEventName();

                    getActivityTitleForAnalytics();
                }; break;

                // Stop and pause act only when the service holds this playlist and the index is
                // its current track.
                case 17: {
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                }; break;

                case 16: {
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                }; break;

                default: {
                    // Unknown groups are passed to the superclass, which decides whether they
                    // count as handled.
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83704_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is inflated with the radio control layout. NO_ID keeps the inflated root's
            // own id instead of assigning one; a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up only when still null, which is the same lazy pattern
        // that updatePlayPauseButtons uses.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId starts at -1, so a new activity always takes the default station index here.
        if (themeId  == -1)
            themeId  = StationNames.getDefaultIndex(this);

        // This local shadows the field of the same name. It only steers the load delay below, and
        // the field is restored separately from the bundle.
        boolean showingTrackInfo = false;
        boolean waitingForTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            Radio83704.this.showingTrackInfo = showingTrackInfo;
            Radio83704.this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is put back on the title view at once, before any service
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh animation flag, the refresh item flag and the expandable flag are
            // restored so that a rotation during a load keeps the menu and the spinner consistent.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play index is read from the intent on every create, including recreation
            // after a rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the resource arrays decide the source. For an expandable
        // playlist the manager loads the saved file with a max age of 86400000 ms, which is 24 ×
        // 60 × 60 × 1000, or one day. While the track info dialog is shown or being fetched, 0 is
        // passed instead.
        if (!Radio83704_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio83704_track_types,
                    R.array.Radio83704_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                loadPlaylist(
                        !showingTrackInfo &&
                                !waitingForTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle mode, repeat OFF and this class's name as its id.
                // expandPlaylist uses the same id, so both paths give the playlist one identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Radio83704/radio_playlist_25";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio83704_track_files,
                        R.array.Radio83704_track_titles,
                        R.array.Radio83704_track_descriptions,
                        R.array.Radio83704_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        else {
            // While the manager is busy, the playlist stays null until PlaylistManagerReceiver
            // delivers it. A fresh launch recomputes the expandable flag; a recreated activity
            // keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio83704_track_types,
                        R.array.Radio83704_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner at once, or marks it pending if
            // the menu isn't built yet.
            if (Radio83704_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then adjust the music stream, which is the one playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the icon colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // The player is bound once per start; the two flags stop a second bind while one is in
        // flight or already connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.mivorio.dev241078.app226678.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only after its connection
        // has reported a connection.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, so these
        // receivers see only the service's in-process broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // When the player connection already exists from an earlier start, this brings the
        // controls up to date at once; otherwise the connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.share: {
                String songText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();

                    if (trackText != null)
                        if (trackText.length() > 0)
                            if (!trackText.equals(getString(R.string.no_track)))
                                songText = getString(R.string.listening_to, trackText);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                        if (audioItem.isRemote()) {
                            if (songText.length() > 0)
                                songText += " ";

                            songText += audioItem.uri;
                        }
                }
                else if (playlist != null)
                    if (playlist.getCurrentIndex() != -1)
                        songText = buildTrackLabel(playlist.getCurrentItem());

                if (songText != null)
                    if (songText.length() == 0)
                        songText = getString(R.string.listening_to, StationNames.getName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songText);

                startActivity(shareIntent);
                success = true;
            }; break;

            case R.id.refresh: {
                // The scroll position is saved before expanding because the list is rebuilt when
                // the EXPANDED broadcast arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();
                success = true;
            }; break;

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
            }; break;

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
            }; break;

            // The repeat items count as handled only with a playlist present; otherwise they are
            // passed to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
            }; break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
            }; break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
            }; break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
            }; break;

            // Stop is sent to the service when present and counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                success = true;
            }; break;
        }

        // Items not handled above are passed to the superclass.
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service is
     * playing this activity's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string or for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button, starts the
                    // blink and resets the bar and time to zero.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if ((null != blinkRunnable) && (currentTimeView != null)) {
                            blinkRunnable.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                    } break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((null != blinkRunnable) && (currentTimeView != null)) {
                            blinkRunnable.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                            blinkRunnable.stop();
                    } break;

                    // Stopped looks the seek bar up again because onStop clears it, resets the
                    // time, shows the play button and blanks the title, unless the title is the
                    // no_track text.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((null != blinkRunnable) && (currentTimeView != null)) {
                            blinkRunnable.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null)
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                    } break;

                    default: {

                    } break;
                }

                // After every state change the list is redrawn, so the row markers follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when it is missing; the text is updated even without
                // a seek bar.
                if (seekBar != null) {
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track string. When the service is stopped,
                // other text is replaced with "" unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = Radio83704.this.getString(R.string.no_track);
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null) &&
                                !statusText.equals(Radio83704.this.getString(R.string.no_track)))
                            nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");

                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Reconciles every playlist row's cache entry with the files on disk and with the current
     * playback state in the background, and returns whether anything changed so that onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83704 activity;

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final Object doInBackground(Object args[]) {
            boolean changed = false;

            // Both a playlist and a bound cache service are required; otherwise nothing is checked
            // and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                int count;
                boolean isUsingAppStorage = CachePrefs.isCacheEnabled();
                boolean isAutoLoadEnabled = CachePrefs.isAutoDownloadEnabled();
                boolean isPlayingCurrentPlaylist = false;
                AudioItem currentAudioItem = AudioItem.empty();

                // With the audio service present, the loop also corrects play states. Without it,
                // the loop below only checks files.
                if (activity.audioService != null) {
                    isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist)
                        currentAudioItem = activity.audioService.getCurrentItem();

                    count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String fromURI = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.hasItem(fromURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);

                            // A complete entry stays complete only if app storage caching is
                            // enabled and its named file exists. For example, a complete entry
                            // whose file name resolves to a missing path is marked incomplete.
                            if (cacheItem.complete) {
                                String filename;
                                boolean validFilename =
                                    isUsingAppStorage &&
                                        (activity.audioCacheService != null) &&
                                        (null != (filename = cacheItem.fileName)) &&
                                        (filename.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(filename)).exists();

                                if (!validFilename) {
                                    activity.audioCacheService.setComplete(fromURI, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String filename;
                                boolean validFilename =
                                    isUsingAppStorage &&
                                        (activity.audioCacheService != null) &&
                                        (null != (filename = cacheItem.fileName)) &&
                                        (filename.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(filename)).exists();

                                if (validFilename)
                                    activity.audioCacheService.setComplete(fromURI, true);
                                else
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued items that are downloadable start
                            // downloading. Otherwise a stale PLAYING or STREAMING mark on a row
                            // that isn't the one being played becomes STOPPED.
                            if (isAutoLoadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.startDownload(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingCurrentPlaylist || !isCurrentAudioItem) {
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The row the service is actually playing gets STREAMING or PLAYING from
                        // the service's state, or PAUSED when paused.
                        if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(
                                    fromURI,
                                    CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String fromURI = audioItem.uri;

                        if (activity.audioCacheService.hasItem(fromURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);

                            if (cacheItem.complete) {
                                String filename;
                                boolean validFilename =
                                    isUsingAppStorage &&
                                        (activity.audioCacheService != null) &&
                                        (null != (filename = cacheItem.fileName)) &&
                                        (filename.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(filename)).exists();

                                if (!validFilename) {
                                    activity.audioCacheService.setComplete(fromURI, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String filename;
                                boolean validFilename =
                                        isUsingAppStorage &&
                                                (activity.audioCacheService != null) &&
                                                (null != (filename = cacheItem.fileName)) &&
                                                (filename.length() > 0) &&
                                                new File(activity.audioCacheService.getFilePath(filename)).exists();

                                if (validFilename)
                                    activity.audioCacheService.setComplete(fromURI, true);
                                else
                                    activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the list is redrawn only when an entry changed
            // and the task wasn't cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingRingtoneType != -1))
                        checkPermissionThenSetRingtone(pendingPermissionCode, pendingRingtoneType);
                }
                else {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager, has loaded and the manager
        // isn't already saving or expanding.
        if (playlistExpandable) {
            if (playlist != null && !Radio83704_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because it reads that
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkRunnable.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int grantResults[]) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingRingtoneType, RINGTONE_MOBILE_BROADBAND);
            } break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingRingtoneType, RINGTONE_WIFI);
            } break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }; break;
        }

        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus st = Radio83704_PlaylistManager.readStatus(this);

            if (st == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (st == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", Radio83704.this.lastBadHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String eventName = "Radio";
        return eventName;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onToolbarSwatchReady(int swatchTextColor, int toolbarTextColor) {
        if (swatchTextColor != -1) {
            toolbarSwatchColor = swatchTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (null != musicControls)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Stores the request and the row index, then makes sure the storage permission is held. If the
     * user should first be told why, a dialog asks, and OK sends the request with the stored code.
     * The answer arrives in onRequestPermissionsResult. If the permission is already held, the
     * sound is set at once and the pending values are cleared.
     */
    private void checkPermissionThenSetRingtone(int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    // OK asks for the permission; Cancel and any other button drop
                                    // the pending request, as the cancel listener does.
                                    case DialogInterface.BUTTON_POSITIVE : {
                                        ActivityCompat.requestPermissions(
                                                Radio83704.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                    }; break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                    }; break;

                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                    }; break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        }

        else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                    setRingtoneFromItem(index, RINGTONE_MOBILE_BROADBAND);
                }; break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                    setRingtoneFromItem(index, RINGTONE_WIFI);
                }; break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }; break;
            }

            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on the first call, with this activity as its click and context menu
     * listener, and otherwise gives the existing adapter the new playlist. It then restores the
     * scroll position and consumes a pending auto-play the same way the service connection does.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio83704);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

            if (null != playlistAdapter)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        boolean sync = false;

        if (null != playlist) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    if (playlist.matches(audioService.getPlaylist()))
                        sync = true;

                    // An auto-play request is acted on only while the service is stopped, or
                    // paused on a different playlist. Either way the request is consumed.
                    if (audioService.isStopped() || (audioService.isPaused() && !sync))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    // Without any auto-play request the method ends here.
                    if (!autoPlayPending)
                        return;

                    if (playlist.matches(audioService.getPlaylist()))
                        sync = true;

                    if (audioService.isStopped() || (audioService.isPaused() && !sync))
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }
    }

    // Brings the playlist held by the audio service in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds another object than the new playlist but the same playlist
                // id, its current position is carried into the new playlist, so a
                // reload or expand doesn't lose the track being played. If the ids don't match,
                // the method returns here and the service keeps its own playlist untouched.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // If the service's recorded index no longer points at its current item, that
                    // item is looked up in the new playlist, first by equality and then by URI.
                    // For example, found at row 5 means the current index becomes 5; not found
                    // gives -1, which isValidIndex rejects, so the index stays unchanged.
                    int current = servicePlaylist.getCurrentIndex();

                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);

                            if (current == -1)
                                current = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            current = -1;
                    }

                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }

                // The service's playback state is copied even when the tracks already match, so
                // the adapter can draw the playing row.
                newPlaylist.playbackState = audioService.getState();
            }

            // Unless the ids differed above, the service always receives the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * App-wide preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
     * activity-private preferences that store the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev241078.app226678.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);

        if (modeName != null)
            playbackMode = Playlist.ShuffleMode.valueOf(modeName);

        if (playbackMode == null) {
            if (playlist != null)
                playbackMode = playlist.shuffleMode;
            else if (audioService != null)
                playbackMode = audioService.getShuffleMode();
            else
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object, then persists it with commit, which writes synchronously, and shows the message if
     * it isn't empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode playbackMode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = playbackMode;

        Playlist libraryPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (libraryPlaylist != null)
            libraryPlaylist.shuffleMode = playbackMode;

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }

        if (msg != null)
            if (msg.length() > 0)
                showToast(msg);
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists it under REPEAT_MODE and
     * shows the message if it isn't empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null)
            if (msg.length() > 0)
                showToast(msg);
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared toast is reused with the new
     * text.
     */
    private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the
     * service starts, so the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83704_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", FILENAME);

        Radio83704_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83704_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a template playlist with the same settings as onCreate and gives it to the manager.
     * It passes the four resource array ids and asks for a save after expanding, then shows the
     * spinner until EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83704_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Radio83704/radio_playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio83704_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83704_track_files);

        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83704_track_titles);

        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83704_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83704_track_types);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With -1, the icon colour comes from the toolbar theme's text colour when the theme attribute
     * is set, and otherwise the previous colour is kept. Any other value is used as given. The
     * play, pause and stop icons and the title and time texts are then tinted with it.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int customColorToolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (customColorToolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customColorToolbarThemeId));
                toolbarIconColor = color;
            }
        }

        else
            toolbarIconColor = color;

        toolbarTextColor = toolbarIconColor;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarIconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);

        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(toolbarIconColor);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(toolbarIconColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The saved first row, defaulting to 0, is scrolled into view.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
     * also its playback state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == RecyclerView.NO_POSITION)
                i = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", i);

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
     * Stores the request and row index, then asks whether to open the system screen that grants
     * this app permission to write system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package URI opens the settings page for this app; the result
                                // comes back to onActivityResult with
                                // REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                Radio83704.this.startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                            }; break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }; break;

                            default: {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }; break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The write-settings permission exists from API 23 (M) on; earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        else
            return true;
    }

    /**
     * Returns true when no TelephonyManager is available, and otherwise whether the phone type is
     * anything other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telMgr == null;

        if (!hasTelephony)
            hasTelephony = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Moves the current index to the row, then starts playback only if the adapter has an item
     * there and the service is present. Clearing trackTitleView makes updatePlaybackUi rewrite the
     * title, and an unbound service is bound with the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (null != trackItem) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * The view is looked up lazily because onStop and inflation timing can leave the field unset.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * The gate for all broadcast handling and for the UI updates: true only with a service, a
     * playlist and a matching service playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the controls only while the service plays this playlist. The title is rewritten only
     * when the view reference was cleared, and the progress loop starts while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying() && (currentTimeView != null)) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                    setTimeText("0:00");

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Play and pause are shown one at a time; pause appears only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playBackPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playBackPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playBackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The text is also kept in statusText so that it survives recreation and can be compared with
     * the no_track string.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case PD_TRACK_INFO: {
                trackInfoView =

                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
            }; break;

            case PD_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PD_GETTING_INFO);
                        }
                    }

                });

            }; break;

            default: {
                dialog = super.onCreateDialog(id);
            }; break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == PD_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the restored
                        // offset can take effect.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Chooses the fetch by item type: a live stream uses StreamInfoTask when isNewBadHtml
            // says its URI is new, and otherwise shows empty info. An asset is read from its file
            // descriptor, and anything else uses RemoteInfoTask.
            if (id == PD_GETTING_INFO) {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.ResultListener streamListener = new Radio83704$ShowTrackInfoResultListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;

                    TrackInfoCallback callback = new Radio83704$ShowTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String fileURI = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist's folder is prefixed when present; for example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3" from the assets.
                            if ((null != folder) && !"".equals(folder))
                                fileURI = folder + "/" + fileURI;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileURI)});
                            return;
                        }

                        catch (IOException e) {
                            // When the asset can't be opened, the request is dropped and the
                            // dialog removal is posted, so it runs after onPrepareDialog has
                            // returned.
                            e.printStackTrace();
                            infoTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PD_GETTING_INFO);
                                    }
                                });
                            }

                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PD_GETTING_INFO);
                        }

                    });
                }
            }
        }
    }

    /**
     * Called with a fetch result. It clears the fetch state at once, then on the handler's thread
     * replaces the progress dialog with the info dialog. With real info, the title is the item
     * title, two line separators and the song title, and the stream stats list online or offline
     * status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PD_GETTING_INFO);
                    String shoutcastText;

                    if (info != null && info != TrackInfo2.empty()) {
                        String lineEnd =
                                System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        String titleWithNewline = item.title;

                        if (songTitle.length() > 0)
                            titleWithNewline = item.title + lineEnd + lineEnd + songTitle;

                        trackInfoTitle = titleWithNewline;
                        shoutcastText =
                                getString(
                                        (info.status != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                ) +

                                        lineEnd +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_bitrate, info.bitrate)
                        ;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so that a new dialog opens at the top instead of
                    // at a previous track's position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(PD_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Formats "title (album, artist, year)" with only the parts present. For example, title
     * "Song", album "A" and year "1999" give "Song (A, 1999)". A remote item appends a space and
     * its URI, and an item without a title uses its URI. The label is wrapped in the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem audioFile) {
        String trackLabel = "";

        if (null != audioFile) {
            String title = audioFile.title;

            if ((null != title) && (title.length() > 0)) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = audioFile.album;
                String artist = audioFile.artist;
                String year = audioFile.year;
                hasAlbum = ((null != album) && (album.length() > 0));
                hasArtist = ((null != artist) && (artist.length() > 0));
                hasYear = ((null != year) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    String label = title + " (";

                    if (hasAlbum) {
                        label += album;

                        if (hasArtist) {
                            label += ", ";
                            label += artist;
                        }

                        if (hasYear) {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasArtist) {
                        label += artist;

                        if (hasYear) {
                            label += ", ";
                            label += year;
                        }
                    }

                    else if (hasYear) {
                        label += year;
                    }

                    label += ")";

                    title = label;
                }

                if (audioFile.isRemote()) {
                    String label = title;

                    if (label.length() > 0)
                        label += " ";

                    label += audioFile.uri;
                    title = label;
                }

                trackLabel = title;
            }
            else {
                String uri = audioFile.uri;

                if ((null != uri) && (uri.length() > 0))
                    trackLabel = audioFile.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, both by reference and by equals;
     * while lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String pageTitle) {
        String lastBad_ = null;
        boolean changed = (pageTitle != null) && (pageTitle != (lastBad_ = lastBadHtml)) && !pageTitle.equals(lastBad_);
        return changed;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that it is not a live stream, and that the device has telephony when the type is the
     * ringtone. It then sends the item, the folder and the type to SetRingtoneService. Each
     * failure shows its own toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (null != audioItem) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && (ringtoneType == RINGTONE_MOBILE_BROADBAND))
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three sound types to display names and throws for any other value, so callers must
     * pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RINGTONE_MOBILE_BROADBAND: {
                resId = R.string.ringtone;
            }; break;

            case RINGTONE_WIFI: {
                resId = R.string.notification_sound;
            }; break;

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }; break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Expands the refresh item now if the menu exists, and otherwise records the request in
     * progressActive so that onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
            progressActive = true;
    }

    /**
     * Collapses the refresh item if there is one, and always clears the pending flag so that a
     * later menu rebuild doesn't restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressActive = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
                return;

            if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with repeat
     * OFF and the saved shuffle mode, sync it with the service and redraw; LOADED also saves it
     * again. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matches = true;

                // This is worked out before the activity's playlist is replaced, so it compares
                // against the old playlist. It is false without a service, true when the service
                // has no playlist, and otherwise true only when the service's playlist matches.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    matches = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist libPlaylist = Radio83704_PlaylistManager.getCurrentPlaylist();
                if (libPlaylist != null) {
                    playlist = libPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null)
                                blinkRunnable.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist to load, the playlist is built again from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = true;

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    matches = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist libPlaylist = Radio83704_PlaylistManager.getCurrentPlaylist();

                if (libPlaylist != null) {
                    playlist = libPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops on EXPANDED even when the manager has no playlist to hand
                // over.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Radio83704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }; break;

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
}
