/*
 * Runs the playlist screen of a radio station. It binds to the audio playback service and the
 * audio cache service, and it listens for local broadcasts from them and from a playlist manager
 * service. On creation the playlist is either built straight from resource arrays or requested
 * from the manager, which answers with a broadcast; the receiver then takes the result from the
 * manager's static current playlist. The result is reconciled with the service's playlist and
 * shown in a RecyclerView. Buttons, row clicks and context menu entries become intents to the
 * services. A track info request is split across a progress dialog, a fetch task and a second
 * dialog, joined by pendingTrackItem and showTrackInfo.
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

public class Shoutcastradio_1599840494_39a11a9644 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them. TrackInfoErrorRunnable uses the literal 3, which equals
     * DLG_GETTING_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it, and its value stays clear of the 1 to 3 codes used for
     * runtime permission requests.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Each of these values does two jobs: it is the request code passed to requestPermissions, and
     * it selects the sound type in the switches of setRingtoneFromPermission and
     * onRequestPermissionsResult. That lets the permission result be mapped back to ringtone,
     * notification or alarm without storing anything else.
     */
    private static final int REQ_RINGTONE_MODE = 1;
    private static final int REQ_NOTIFICATION_SOUND_MODE = 2;
    private static final int REQ_ALARM_SOUND_MODE = 3;

    /**
     * Group ids given to context menu entries in onCreateItemContextMenu; the entry's item id
     * carries the playlist position, and onContextItemSelected branches on the group id.
     */
    private static final int ContextMenuType_Ringtone = 1;
    private static final int ContextMenuType_NotificationSound = 2;
    private static final int ContextMenuType_AlarmSound = 3;
    private static final int ContextMenuType_Share = 4;
    private static final int ContextMenuType_TrackInfo = 6;

    private static boolean startupFlag = true;

    /**
     * One checker is shared by all instances of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate, applied in onPrepareDialog, and reset to 0 by showTrackInfo when new
     * info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog displays. populateTrackInfo fills
     * them, onPrepareDialog reads them, and they are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog start a fetch for
     * DLG_GETTING_TRACK_INFO; it is saved as a parcelable so a recreated screen restarts the
     * fetch. showTrackInfo and the cancel paths set it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task currently running for the track info dialog; it is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is visible to isNewHtml on the UI thread. When
     * an item's uri equals this value, the stream info fetch is skipped and empty info is shown
     * instead. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service. It gates the save in
     * onStop and the reload or re-expand in onRestart, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first place that sees both a playlist and a bound service plays track 0;
     * onServiceConnected and refreshPlaylistView both clear it afterwards.
     */
    private boolean autoExpandPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view serves as the progress indicator. It is null before the
     * menu is built and when the refresh entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the progress indicator should be running. startProgressIndicator sets it when
     * the menu entry does not exist yet, and onCreateOptionsMenu replays the start once the entry
     * exists.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; both of that dialog's dismiss paths clear it,
     * and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames; -1 means not chosen yet, and onCreate then fills in the default
     * index. The share actions use it when there is no track text.
     */
    int stationNameIndex = -1;
    /**
     * Pending runtime-permission request (one of the REQ_ codes) and the playlist position it
     * applies to. Both are kept across the rationale dialog, the permission prompt and the
     * settings screen; -1 in either means nothing is pending. The second field holds a position,
     * not a sound type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint value; applyToolbarColor replaces both colors once a theme or swatch color is
     * known.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound follows the audio service connection, and serviceBindRequested stops onStart
     * from binding a second time while a bind is outstanding. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu. The ringtone, notification and alarm entries start
     * disabled, and sharing starts enabled. The handler in onContextItemSelected checks the same
     * switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments is tied to the Looper of the thread that constructs the
     * activity, the main thread. It is used to move dialog and toast work from fetch callbacks
     * onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no auto-play.
     * Whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
     * bound service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() can return null, so
            // every later use of audioService checks for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away instead of waiting for the next state
            // broadcast.
            updatePlaybackStatus();
            // If the service is paused on this screen's playlist, the time display starts blinking
            // the same way it does after a Paused broadcast.
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist with this
            // playlist's identity, the service's object replaces the local one and goes to the
            // adapter, so both sides share one current index and state. If the service has none or
            // an empty one, the local playlist is handed over. A non-empty playlist from another
            // screen is left alone.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts the requested track only when the service is stopped, or is
                // paused on a different playlist. For example, if the service is playing another
                // station, isStopped and isPaused are both false, so nothing starts, but the
                // request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Clearing the request makes it fire once; the early return also skips the
                    // auto-expand branch below, so at most one track is started.
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                    return;
                }
                if (autoExpandPending) {
                    playTrack(0);
                    autoExpandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder scheme as the audio service; audioCacheService is read by CacheSyncTask
            // on a background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // in by name.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840494_39a11a9644_cache.dat");
            // The sync task starts only after audioCacheService is set, because its doInBackground
            // does no work while that field is null. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference rather than
            // through the enclosing instance.
            cacheSyncTask.activity = Shoutcastradio_1599840494_39a11a9644.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Also drops cacheConnection; audioCacheService itself is left set.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Runs on each tick of the blink timer and alternates the time text between visible and
        // invisible.
        @Override
        public final void run() {
            // Nothing happens until setCurrentTimeText has found the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the text and sets the flag
                // true, and the second tick shows it again. stopBlinkingAndShowTime makes the text
                // visible when blinking stops, whatever phase it was in.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position once per second. It re-posts
     * itself only while the service reports playing, so the loop ends by itself after a pause or
     * stop. updatePlaybackStatus starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    // SeekBar clamps a progress of -1 to its minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is posted through the seek bar's message queue, one second
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Branch used when the seek bar has not been found; the time text is updated alone
                // and the next run is posted through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a playlist row. With a title, any of artist, album and year go in
     * parentheses in that order, joined by ", ". For example title Song, artist A, no album, year
     * 1999 gives "Song (A, 1999)". Remote items also get a space and their uri appended. Without a
     * title, the uri is used alone. The result is placed into the listening_to format string, and
     * an empty text still goes through that format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No parentheses are added when all three fields are empty, so a title-only item
                // stays as the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    String metaDataString = trackTitle + " (";
                    if (hasArtist) {
                        metaDataString += artist;
                        if (hasAlbum) {
                            metaDataString += ", " + album;
                        }
                        if (hasYear) {
                            metaDataString += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            metaDataString += album;
                            if (hasYear) {
                                metaDataString += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metaDataString += year;
                            }
                        }
                    }
                    metaDataString += ")";
                    trackTitle = metaDataString;
                }
                // For a remote item the stream uri is appended so the receiver of the share can
                // open it; local items share the title text alone.
                if (audioItem.isRemote()) {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    text = trackTitle;
                }
            } else {
                // No title: fall back to the uri, or leave the text empty if that is missing too.
                String trackPath = audioItem.uri;
                if (trackPath != null && trackPath.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a sound once settings may be written. The request code and position
     * are recorded first, because the permission result arrives later through
     * onRequestPermissionsResult, which reads them back. If storage write permission is missing,
     * the request goes through a rationale dialog or straight to the system prompt. Otherwise the
     * sound is set at once and the pending values are cleared.
     */
    private void setRingtoneFromPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android asks for a rationale, the request is made only after the user
                // confirms; the negative button or a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this listener for both buttons, so the
                                // button id decides between requesting and abandoning.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840494_39a11a9644.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The REQ_ code becomes the permission request code, and onRequestPermissionsResult
            // uses it to pick the sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission already granted: the REQ_ code is mapped to its RingtoneManager type; any
        // other code does nothing.
        switch (ringtoneType) {
            case REQ_RINGTONE_MODE:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION_SOUND_MODE:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM_SOUND_MODE:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the pending values so a later permission result or settings return does not
        // repeat this request.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the age
     * limit through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver. onCreate passes one day, or 0 when track info
     * state was restored.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840494_39a11a9644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840494_39a11a9644_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Completion path for every track info fetch. The task and pending item are cleared at once,
     * so a recreated screen does not start the fetch again. The dialog switch is posted to the
     * handler: the progress dialog is removed and the fields filled before the info dialog is
     * shown, because onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, trackInfo2);
                    // New info starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the screen's playlist and to the service's playlist (which may
     * be the same object) and stores its name under PLAYLIST_MODE. getDefaultShuffleMode reads
     * that key first, so the shuffle toggle in onClick depends on this write. commit writes
     * synchronously, so the value is in place before the next toggle reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the toggle button passes a message.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Pushes the repeat mode to the service and the screen's playlist and stores its name under
     * REPEAT_MODE; a null or empty description suppresses the toast, as the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Fills the trackInfo fields for the info dialog. With no info (null, or the same object
     * TrackInfo2.empty() returns), only the item title is set and the Shoutcast section is empty.
     * Otherwise the title is followed by a blank line and the stream's song title, and the
     * Shoutcast section lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 trackInfo2) {
        String appendedDesc;
        if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            appendedDesc = "";
        } else {
            String separator = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();
            if (trackInfo2.getSongTitle().length() > 0) {
                builder.append(item.title).append(separator).append(separator).append(trackInfo2.getSongTitle());
            } else {
                builder.append(item.title);
            }
            trackInfoTitle = builder.toString();
            builder.setLength(0);
            // A non-zero status selects the online text and 0 the offline text.
            builder.append(getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo2.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackInfo2.bitrate));
            appendedDesc = builder.toString();
        }
        trackInfoShoutcast = appendedDesc;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for this
        // screen's items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a two-button confirmation. The same click listener is used for OK and Cancel, so
     * callers switch on the button id; the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Shows pause and hides play only when playback is on and the service is playing this screen's
     * playlist; in every other case play is shown. Both buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean controllingThisTrack = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controllingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controllingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the path of a cached file name and checks that the file exists.
     * It returns false when the cache service is not bound or the key is null or empty.
     * CacheSyncTask calls it from a background thread, so this disk check does not run on the UI
     * thread.
     */
    private boolean isFileCached(String key) {
        boolean result = false;
        if (audioCacheService != null) {
            if (key != null && key.length() > 0) {
                File file = new File(audioCacheService.getFilePath(key));
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why settings must be writable and, on OK, opens the system write-settings screen
     * for this package. The answer arrives in onActivityResult, which resumes with the position
     * and request code stored here. The negative button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service plays the same playlist under another object, the current index is carried over: the
     * service's index is used when its item matches the service's current item, otherwise the
     * current item is searched in the new playlist by equality and then by uri. If the service
     * holds no playlist, the new one is handed over directly.
     */
    void syncPlaylist(Playlist pl) {
        if ((audioService != null) && (pl != null)) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.prepare();
                // Reached unless the service already holds this very pl object.
                if (srvPlaylist != pl) {
                    // A service playlist whose id differs from pl's belongs to another screen. It is
                    // left playing, and pl is never handed over.
                    if (!srvPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // Try to keep the same track active
                    int trackIndex = srvPlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but its current item is Y, not the item
                    // at 4. Y is then searched in pl; found at 7, pl's index becomes 7. If neither
                    // search finds it, the index is -1, fails isValidIndex, and pl keeps its own
                    // index.
                    if (trackIndex == -1 || !AudioItem.areSame(srvPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = pl.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the list rows can show whether the
                // current track is playing.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast object, so a quick series of toggles replaces the text of the visible toast
     * instead of stacking new toasts.
     */
    private void showToast(String message) {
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
     * Tints the player controls. A swatchColor of -1 means no swatch, so the color comes from the
     * text color of the toolbar theme. If that theme attribute is missing too, primaryColor keeps
     * its earlier value. The accent color is derived from primaryColor through the same theme.
     * Play, pause and stop images and the title and time texts all take primaryColor.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        accentColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a playlist item as a system sound. Each failed check shows its own long toast and
     * stops: external storage not mounted, no playlist, no item at the position, a live stream, or
     * a ringtone request on a device without telephony. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type, and it reports back through
     * broadcasts.
     */
    private void setSystemSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up once and caches it; onStop does not clear this reference.
     */
    void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays a row. The playlist's current index is set first, and the item is read at the same
     * position from the adapter. With a bound service, the playlist is handed over and a play
     * intent carries the index. If the service is not bound yet, it is bound with the same intent,
     * and onServiceConnected refreshes the screen when the binding completes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackStatus fetch a fresh now-playing
            // title, because it sets the title only when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackStatus();
        }
    }

    /**
     * Keeps the text in statusText so it is saved with the instance state and restored in
     * onCreate.
     */
    void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Fixed starting repeat mode; used when a playlist has no mode and when the manager delivers a
     * playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three types listed.
     */
    private String getRingtoneTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled asset path with the current shuffle mode and repeat
     * OFF, and publishes it as the manager's current playlist. It then asks the manager to expand
     * it from the four resource arrays and save it to the JSON file afterwards. The progress
     * indicator runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent songIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599840494_39a11a9644_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840494_39a11a9644/radio_playlist_41";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name becomes the playlist id, which isSamePlaylist presumably compares to
        // recognise this screen's playlist in the service.
        expander.id = getClass().getName();
        Shoutcastradio_1599840494_39a11a9644_PlaylistManager.setCurrentPlaylist(expander.build());
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840494_39a11a9644_track_files);
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840494_39a11a9644_track_titles);
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840494_39a11a9644_track_descriptions);
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840494_39a11a9644_track_types);
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840494_39a11a9644_playlist.json");
        songIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(songIntent);
        startProgressIndicator();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping the
     * playlist later, then scrolls to the saved position. If a bound service and a playlist both
     * exist, it also consumes a pending auto-play request or auto-expand flag with the same rule
     * as onServiceConnected: start only when the service is stopped, or paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840494_39a11a9644));
        } else {
            PlaylistAdapter tempAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (tempAdapter != null) {
                tempAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching the flags.
                if (!autoExpandPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending auto-expand does not fire twice.
            autoExpandPending = false;
        }
    }

    /**
     * Preferences file by fixed name, separate from this activity's getPreferences file that
     * stores the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE name, the screen's playlist,
     * the service, then SEQUENTIAL. For example, with nothing saved and no playlist but a bound
     * service, the service's mode is used. A saved name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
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
     * Scrolls to the row index stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, replacing NO_POSITION (-1, for example when no row is
     * fully visible) with 0. It also stores the playlist's playback state name and current index.
     * Called from onPause and before a refresh rebuilds the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and makes the time visible again, since blinking may have left it hidden.
     */
    private void stopBlinkingAndShowTime() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist has this playlist's identity; both must exist. Most
     * receivers and controls use this check to decide whether the service's state belongs to this
     * screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases no grant is needed, so
     * the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and time back to zero; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * blocks ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh entry's action view when it exists. Otherwise it leaves progressRunning
     * true, so onCreateOptionsMenu starts the indicator later. For example, a call from onCreate
     * before the menu exists sets the flag; the menu callback then calls this again, and that call
     * expands the view and clears the flag.
     */
    private void startProgressIndicator() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the action view if there is one and clears the replay flag in either case.
     */
    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Syncs the controls with the service, but only while the service plays this screen's
     * playlist. The title is fetched only when the title view reference is empty, which playTrack
     * and onStop arrange. While playing, progressUpdater is scheduled one second ahead and then
     * keeps itself going.
     */
    private void updatePlaybackStatus() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE request;
     * the manager takes the playlist from there, since the intent itself carries only the file
     * name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840494_39a11a9644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840494_39a11a9644_playlist.json");
        Shoutcastradio_1599840494_39a11a9644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu; each entry uses its group id for the action and its item id for the row
     * position. Track info is offered only when the row has an item, and a ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuType_TrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ContextMenuType_Ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ContextMenuType_NotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ContextMenuType_AlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ContextMenuType_Share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840494_39a11a9644_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The string passed to the shared checker is forwarded as given.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a request is pending,
     * setRingtoneFromPermission resumes it, which may still ask for storage permission. If not
     * allowed, the pending request is dropped. super receives every result either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setRingtoneFromPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player control clicks. Play hands the playlist to the service and starts it at the current
     * index, or 0 without a playlist. Pause and stop go to the service as they are. Previous and
     * next go to the service while it plays this playlist; otherwise they move the local index and
     * redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode first, so it flips the last saved value.
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A playlist without a repeat mode, or no playlist, starts the cycle from OFF, so
                // the first press turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : getDefaultRepeatMode();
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
    }

    /**
     * Handles row context menu choices. An item id of -1 goes to super. Track info is started by
     * storing the item and showing the progress dialog; onPrepareDialog for that dialog launches
     * the fetch. The sound entries check the feature switch, then choose between the direct path
     * and the write-settings request.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id selects the action and the item id carries the playlist position, as set in
        // onCreateItemContextMenu.
        int groupId = menuItem.getGroupId();
        if (groupId == ContextMenuType_TrackInfo) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 11 to 19 are handled below as download, cache and playback actions for the row;
        // any other group goes to super.
        switch (groupId) {
            case ContextMenuType_Ringtone: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneFromPermission(REQ_RINGTONE_MODE, id);
                    } else {
                        requestWriteSettingsPermission(REQ_RINGTONE_MODE, id);
                    }
                }
                break;
            }
            case ContextMenuType_NotificationSound: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneFromPermission(REQ_NOTIFICATION_SOUND_MODE, id);
                    } else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION_SOUND_MODE, id);
                    }
                }
                break;
            }
            case ContextMenuType_AlarmSound: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneFromPermission(REQ_ALARM_SOUND_MODE, id);
                    } else {
                        requestWriteSettingsPermission(REQ_ALARM_SOUND_MODE, id);
                    }
                }
                break;
            }
            case ContextMenuType_Share: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // A share text with zero length falls back to the station name.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Download and play
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the autoplay and
                        // playlist-load PendingIntents distinct; PendingIntents created with the
                        // same request code and matching intents would share one system record.
                        int tempRequestCode = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        String trackTitle = item.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", id);
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599840494_39a11a9644_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Shoutcastradio_1599840494_39a11a9644_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599840494_39a11a9644_playlist.json");
                        // The playlist-load intent goes along as a PendingIntent, so the service
                        // can reload this screen's playlist when the download completes and
                        // autoplay starts.
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingRequest = PendingIntent.getService(this,
                                tempRequestCode, autoplayIntent, 0);
                        if (pendingRequest != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent starts the service and carries
                            // the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingRequest);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingRequest);
                                startService(downloadIntent);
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
            }
            // Download
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download without autoplay: an intent with AUTOPLAY false when the cache
                        // service is not bound, or a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service; without it the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play
            case 14:
            case 15: {
                // Groups 14 and 15 both play the row.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so another screen's playback is not touched.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stop
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Reset saved position
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the player is rewound before the saved position is
                    // zeroed. Other rows only need the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a position was reset, so its rows show the
                    // cleared progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete cached file
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Deleting a cached file works without a binding: an explicit DELETE
                        // intent starts the cache service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group falls through to here and reports the event consumed.
        return true;
    }

    /**
     * Sets up the screen: toolbar title, player controls inflated from a stub, button listeners,
     * the list, and restored state. The playlist then comes from one of three sources. If the
     * manager is idle and the playlist is expandable, a load is requested; if not expandable, the
     * playlist is built from resources and shown at once. If the manager is already working, the
     * screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840494_39a11a9644_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With the inflated id set to NO_ID, the inflated layout keeps the id from its own
            // root view.
            stub.setInflatedId(View.NO_ID);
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

        // The list is assumed present; playTrack, onClick and the receivers call
        // playlistView.getAdapter() without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationNameIndex == -1) {
            stationNameIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restores track info state. A saved pending item also counts as pending info, so the
            // playlist load below uses an age limit of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read here and consumed once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;
        // If the manager is already loading or expanding, starting another request is skipped and
        // the receiver picks up the result.
        if (!Shoutcastradio_1599840494_39a11a9644_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840494_39a11a9644_track_types, R.array.Shoutcastradio_1599840494_39a11a9644_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms/day
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This asset path must match the one in expandPlaylist so both builds describe the
                // same playlist.
                expander.assetPath = "Shoutcastradio_1599840494_39a11a9644/radio_playlist_41";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Shoutcastradio_1599840494_39a11a9644_track_files, R.array.Shoutcastradio_1599840494_39a11a9644_track_titles, R.array.Shoutcastradio_1599840494_39a11a9644_track_descriptions, R.array.Shoutcastradio_1599840494_39a11a9644_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getDefaultShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                // A resource-built playlist needs no manager round trip, so it is shown right
                // away.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved values from
            // above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840494_39a11a9644_track_types, R.array.Shoutcastradio_1599840494_39a11a9644_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the indicator, which waits in progressRunning until the
            // menu exists.
            if (Shoutcastradio_1599840494_39a11a9644_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the controls take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog. The info dialog's OK button and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * so the next request gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task a cancel just dismisses the dialog, which stays
                        // registered with the activity.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * Builds the options menu. The share entry is pinned to the action bar with its icon when
     * sharing is shown, or removed. The refresh entry is kept only when needRefreshAction is set,
     * and a progress start requested earlier is replayed once it exists. The final call goes to
     * the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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
            if (progressRunning) {
                startProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference, stops blinking, and unregisters the
     * playlist receiver that onStop may have left registered while a load was outstanding.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the list position before the playlist is rebuilt. Repeat
     * entries need a playlist and otherwise report false. The shuffle entries apply the mode but
     * return false, so super also sees them. Any unhandled item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                // The share text comes from the service's now-playing text (ignoring the no_track
                // placeholder) plus the uri of a remote current item. Without a service track it
                // comes from the playlist's current item. If both give nothing, the station name
                // is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding heading, divider and text when a field is empty. For the progress dialog it
     * starts the fetch that matches the item type. Each fetch ends in showTrackInfo or an error
     * path that removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView mainTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (mainTextView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    mainTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams use the stream info task, unless the uri equals lastBadHtml, in
                // which case empty info is shown without a request.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.ResultListener streamInfoListener = new StreamInfoListener(this, trackItem);
                        StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                TrackInfoCallback trackInfoListener = new TrackInfoFetchCallback(this, trackItem);
                // Bundled assets are read through an asset file descriptor. The path is joined
                // with the playlist folder when one is set; for example folder f and uri a.mp3
                // give f/a.mp3.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    try {
                        String trackPath = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                    Toast.makeText(Shoutcastradio_1599840494_39a11a9644.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Remaining items are fetched by uri with the remote info task.
                RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = task;
                task.execute(trackItem.uri);
                return;
            }
            // With no pending item, for example after the field was cleared, the progress dialog
            // is removed and an error toast is shown through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                        Toast.makeText(Shoutcastradio_1599840494_39a11a9644.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request. A grant for one of the three codes sets that sound
     * type for the stored position; a denial does nothing more. In every case the pending values
     * are cleared afterwards, so a later settings return cannot replay the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_RINGTONE_MODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_NOTIFICATION_SOUND_MODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_ALARM_SOUND_MODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the screen comes back from the background, a manager-backed playlist is refreshed: an
     * EXPANDED status re-runs the expansion, and SAVED requests a load with a one-day age limit.
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840494_39a11a9644_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being carried through a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back: pending fetch item, lastBadHtml, track info fields and
     * flags, the progress replay flag, menu and playlist flags, and the title text. The dialog's
     * scroll offset is captured only while it is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, using the two flags to skip a bind already in progress, and
     * binds the cache service. The three local receivers are registered if they are not registered
     * already. Binding completes later through the connection callbacks, so updatePlaybackStatus
     * here acts only when the service reference survives from earlier.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop unbinds it when cacheBound is set.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackStatus();
    }

    /**
     * Reverses onStart. A manager-backed playlist is saved unless a save is already running. The
     * cache sync is cancelled, both services are unbound, and the receivers are unregistered. The
     * title view and seek bar references are dropped so the next start looks them up again and
     * reloads the title, and the progress indicator is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // isSaving prevents a second SAVE request while one is still running.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840494_39a11a9644_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        stopProgressIndicator();
    }

    /**
     * Paints the controls bar with the swatch color when there is one, and tints the controls with
     * the text color; -1 leaves the bar as it is and falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results. On a load or expansion, the manager's current
     * playlist replaces the local one with the default repeat and current shuffle modes. It is
     * synced with the service, shown, and handed to the service if the service had no playlist or
     * this one. A load is also saved and refreshes the controls. NOT_LOADED starts an expansion,
     * and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the playlist this screen had before the broadcast.
                boolean playlistIsActive = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist tempPlaylist = Shoutcastradio_1599840494_39a11a9644_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistState();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackStatus();
                    // A service paused on this playlist resumes the blinking display after the
                    // reload.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist tempPlaylist = Shoutcastradio_1599840494_39a11a9644_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped after any PLAYLIST_EXPANDED broadcast, even when the manager has no
                // playlist to give.
                stopProgressIndicator();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840494_39a11a9644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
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
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this screen's playlist. State changes set title, buttons, blinking and time, then redraw the
     * list so row states update. Position broadcasts move the seek bar and time. Text broadcasts
     * set the title, and error broadcasts replace it with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing title and the pause button and puts the time
                    // back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinkingAndShowTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinkingAndShowTime();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackStatus, which restarts the one-second
                        // progress updater.
                        updatePlaybackStatus();
                        updatePlayButtons(true);
                        stopBlinkingAndShowTime();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is blanked unless the title already shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the cache settings and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read of the playlist and services goes through it, on the
         * background thread.
         */
        Shoutcastradio_1599840494_39a11a9644 activity;

        /**
         * Walks the playlist and corrects cache records. A complete record whose file is gone or
         * whose caching is off is marked incomplete. A DOWNLOADED record is marked complete if its
         * file exists, else reset to NONE. With the service bound, queued items start downloading
         * when auto-download is on, and stale PLAYING or STREAMING records become STOPPED. The
         * current track gets the player's state. The loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). The current-track branch also requires nowPlaying, so it
                    // cannot run in that case.
                    AudioItem currentItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when they are cacheable and
                                // not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!nowPlaying || !currentTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player. Playing becomes STREAMING or
                            // PLAYING depending on isStreaming, paused becomes PAUSED, and any
                            // other player state skips the item.
                            if (nowPlaying && currentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the complete and downloaded checks run;
                    // playback states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and at
         * least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultBool = (Boolean) result;
            if (!isCancelled() && resultBool && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Error step for a track info fetch that can be posted to the UI thread. It removes dialog 3,
     * the same value as DLG_GETTING_TRACK_INFO, and shows a toast whose duration 1 equals
     * Toast.LENGTH_LONG. Being static, it reaches the activity only through the reference passed
     * to its constructor.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	final Shoutcastradio_1599840494_39a11a9644 owner;
	
    	TrackInfoErrorRunnable(Shoutcastradio_1599840494_39a11a9644 activity)
    	{
    		owner = activity;
    	}
	
    	@Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
