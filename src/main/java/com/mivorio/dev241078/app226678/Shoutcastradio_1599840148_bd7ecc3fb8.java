/*
 * Shows a list of radio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService records which tracks have cached copies. The list
 * is built in one of two ways: synchronously from resource arrays in onCreate, or by a
 * playlist-manager service that loads or expands it and replies with local broadcasts, which
 * PlaylistManagerReceiver adopts. Playback reaches the screen through AudioServiceReceiver
 * broadcasts, a one-second progressUpdater loop and a BlinkTimer that flashes the time while
 * paused. Row context menus set a track as ringtone, notification or alarm sound after permission
 * steps, share it, show its info through async tasks and managed dialogs, or drive downloads. Both
 * services and the receivers are attached in onStart and detached in onStop.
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
 * The activity is its own click listener for the play, pause and stop buttons. It is also the
 * PlaylistAdapter's item-click and context-menu listener, so row taps arrive in onItemClick and
 * row menus are built in onCreateItemContextMenu.
 */
public class Shoutcastradio_1599840148_bd7ecc3fb8 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * TrackInfoErrorRunnable removes this dialog by the literal 3, so this value and that literal
     * must change together.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 do two jobs. They name the sound slot a row should become, which
     * setRingtoneWithPermission maps to a RingtoneManager type. They are also the request code of
     * the storage permission request, so onRequestPermissionsResult can tell the slot from the
     * code alone.
     */
    private static final int REQUEST_PERMISSION_TO_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_TO_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_TO_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It differs from codes 1 to 3 so that
     * onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_SETTINGS_PERMISSION_FOR_RESULT = 50;
    private static boolean sFirstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private int swatchColor;
    /**
     * Last text put in the title view. It is saved across recreation as StatusText, and it is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. Sharing uses it to name
     * the station when there is no track text.
     */
    int themeIndex = -1;
    /**
     * Slot code (1 to 3) and row index of a ringtone request that is waiting on a permission
     * dialog or the settings screen. A value of -1 means nothing is pending. Both fields are set
     * together and cleared together on the cancel, denial and completion paths below.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor, which runs at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private LocalBroadcastManager localBroadcast;
    private TextView elapsedTimeView;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it from
     * the live view, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. onPrepareDialog hides every section whose string is
     * null or empty, and the strings are saved and restored across recreation under TrackInfo
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to choose the fetch.
     * It is cleared when a result is shown or the fetch is cancelled, and saved as
     * GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream uri recorded by AudioItemCallback.onError. hasChangedHtml compares against
     * it to decide whether a stream's metadata is fetched again. volatile makes a write from
     * another thread visible to the UI-thread readers.
     */
    volatile String lastBadHtml;
    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested covers the gap
     * between bindService and that callback, so onStart does not bind a second time. onStop clears
     * both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can still be null after this line, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Refresh UI
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused playback of this list blinks the elapsed time, the same as the Paused
                // case in AudioServiceReceiver.
                if (isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    // Show the paused state
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Nothing below runs until a list exists. A list that arrives later is matched to the
            // service in PlaylistManagerReceiver instead.
            if (playlist != null) {
                if (audioService != null) {
                    // Adopt the service's playlist when it is the same list
                    Playlist p = audioService.getPlaylist();
                    // If the service holds a non-empty list with the same identity, the activity
                    // adopts the service's instance, so both share one Playlist object and its
                    // current index. An absent or empty service list is replaced by ours. A
                    // different non-empty list is left alone.
                    if ((p != null) && ((p.size() != 0))) {
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A track index from the launching intent (AutoPlayTrack) takes priority over
                    // playFirstWhenReady. It plays only if the service is stopped, or is paused on
                    // another list, so a playback already under way continues. Both flags are
                    // consumed whether or not the track starts.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstWhenReady = false;
                        return;
                    }
                    if (playFirstWhenReady) {
                        playTrack(0);
                        playFirstWhenReady = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service switches to the shared cache file before merging this screen's own cache
            // file. The sync task starts only after both calls.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840148_bd7ecc3fb8_cache.dat");
            // A new CacheSyncTask is created for each connection, and onStop cancels it. The task
            // reaches the activity through the field set here rather than through a constructor.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1599840148_bd7ecc3fb8.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStateHelper = null;
        }
    };
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private boolean retainingInstance;
    private CacheConnection cacheStateHelper;
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private boolean playFirstWhenReady;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Writes the mode to the activity's list and to the service's list, which may be separate
     * objects. It then stores the mode under PLAYLIST_MODE in the shared preferences, so
     * getPlaylistMode returns it for the next load or expand. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter. REPEAT_MODE is stored
     * here, but the load and expand paths in this class reset the list's repeat mode to OFF.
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
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ringtoneType here is one of the codes 1 to 3, not a RingtoneManager type. It is stored
     * together with the track first, so the asynchronous permission paths can finish the job
     * later. If storage permission is already granted, the code is mapped and applied at once.
     * Otherwise permission is requested, after a rationale dialog when Android advises one.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation if necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending code doubles as the request code, so
                            // onRequestPermissionsResult can route the grant to the right sound
                            // slot.
                            ActivityCompat.requestPermissions(Shoutcastradio_1599840148_bd7ecc3fb8.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            break;
                        // Both buttons share this listener, so only the positive button goes on.
                        // The negative button drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingRingtoneTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Example: code 2 with track 5 becomes setRingtone(5, TYPE_NOTIFICATION). Any other
            // code does nothing but still clears the pending state.
            switch (ringtoneType) {
            case REQUEST_PERMISSION_TO_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_TO_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_TO_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist-manager service to read the saved JSON list, passing maxAgeMillis through
     * as MAX_AGE_MILLISECS. The reply comes later as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840148_bd7ecc3fb8_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives a stream's metadata from AudioItemCallback. It clears the task and item at once,
     * then does the dialog work in a Runnable on uiHandler. uiHandler was created with the
     * activity, so that work runs on the main thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // A result counts only if it is non-null and is not the TrackInfo2.empty()
                    // instance; the check compares references. The title then gains the song title
                    // after a blank line. For example, item "Jazz" with song "Blue" gives "Jazz",
                    // an empty line, then "Blue". The stream section lists online status, current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if ((trackInfo2 != null) && (trackInfo2 != TrackInfo2.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo2.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo2.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder b = new StringBuilder();
                        b.append(getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        b.append(eol);
                        b.append(getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners));
                        b.append(eol);
                        b.append(getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners));
                        b.append(eol);
                        b.append(getString(R.string.metadata_max_listeners, trackInfo2.maxListeners));
                        b.append(eol);
                        b.append(getString(R.string.metadata_bitrate, trackInfo2.bitrate));
                        shoutcastInfo = b.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams get no artist, album or year here, so those sections are emptied and
                    // onPrepareDialog hides them.
                    String s = "";
                    trackInfoArtist = s;
                    trackInfoAlbum = s;
                    trackInfoYear = s;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which button was pressed. The cancel
     * listener handles the back key or a touch outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Pause is shown and play hidden only when the caller reports playing or preparing and this
     * screen's list is the one in the service; in every other case play is shown. Each button is
     * looked up the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        if (!playingOrPreparing || !isPlaylistActive()) {
            playingOrPreparing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOrPreparing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOrPreparing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null lastBadHtml therefore
     * counts any non-null uri as changed.
     */
    private boolean hasChangedHtml(String html) {
        boolean hasChanged = (html != null) && !html.equals(lastBadHtml);
        return hasChanged;
    }

    /**
     * Requires a bound cache service and a non-empty name, and then checks that a file exists on
     * disk at the path the service resolves for that name.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Gives a freshly loaded or expanded list to the service while keeping the track the service
     * is on selected. Without a service or a new list it does nothing. A service holding no list
     * simply receives the new one. A service holding a different list keeps it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service already holds this very list, the selected index
                // needs no remapping. Otherwise a list with a different id is left in the
                // service untouched.
                if (current != newPlaylist) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new list
                    int selectedTrack = current.getCurrentIndex();
                    if ((selectedTrack == -1) || !AudioItem.areSame(current.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedTrack = newPlaylist.indexOf(item);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // Copies the service's playback state into the new list before the list goes into
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Used when Settings.System.canWrite returns false. The positive button opens the system
     * write-settings page for this package, and onActivityResult then resumes with the stored slot
     * and track.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Must start the activity to get the result
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                    startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION_FOR_RESULT);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Null or empty messages are dropped. The shared Toast is created once with empty text, and
     * later calls only change its text and show it again.
     */
    private void showToast(String message) {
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

    /**
     * A color of -1 means no color was supplied; the toolbar theme's text color is then used when
     * the theme attribute resolves, and otherwise the previous primary color stays. The accent
     * color is derived from the theme and the primary color. The primary color tints the play,
     * pause and stop icons and colors the title and elapsed-time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service reference exists and its list has the same identity as ours
     * according to isSamePlaylist, which need not mean the same object. Most control updates and
     * incoming broadcasts depend on this check.
     */
    private boolean isPlaylistActive() {
        boolean active = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * ringtoneType here is a RingtoneManager type. The method checks for mounted storage, a list
     * and a valid index, then refuses live streams, and refuses the ringtone slot on a device
     * without a phone radio. Otherwise SetRingtoneService does the work, and its outcome returns
     * as a broadcast to SetRingtoneReceiver. Each refusal shows a long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Check if external storage mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime check for this, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available. PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasRadio = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    private void setElapsedTime(String elapsedTime) {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(elapsedTime);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service, and only
     * while our list is the service's. The title is written only when the title view has not been
     * looked up yet, which is the case after onStop or playTrack clear it. A position of -1 shows
     * 0:00.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedTime(TimeFormatter.format(position));
                } else {
                    setElapsedTime("0:00");
                }
                // While playing, progressUpdater is scheduled one second ahead. This needs the
                // elapsed-time view, which setElapsedTime has just looked up.
                if (audioService.isPlaying() && (elapsedTimeView != null)) {
                    elapsedTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so the text can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type, not one of the codes 1 to 3, to its display name for toasts.
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String buildEventName() {
        String type = "Radio".toLowerCase() + "_event";
        return type;
    }

    /**
     * Rebuilds the list from bundled resources through the playlist-manager service. An expander
     * template is stored statically on the manager: asset path, automatic expand, the saved
     * shuffle mode, repeat off, and this class's name as id, the same id onCreate gives its own
     * list. The intent names the files, titles, descriptions and types arrays and asks for a save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Expand items
        Intent expandIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Shoutcastradio_1599840148_bd7ecc3fb8/radio_playlist_30";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Use shared mode information
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // Hand the playlist to the playlist manager
        Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840148_bd7ecc3fb8_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the list into the existing
     * adapter, then scrolls to the saved row. Pending auto-play is handled as in audioConnection:
     * the requested track, or else the first, plays only if the service is stopped or paused on
     * another list. Without a list or service the flags are kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840148_bd7ecc3fb8));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActive)) {
                    // Stopped, or paused on another list: play this track from the new playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstWhenReady) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActive)) {
                    // Stopped, or paused on another list: play the first track from the new playlist
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstWhenReady = false;
        }
    }

    /**
     * Preferences stored under the AudioActivity name, so any code that reads that name sees the
     * same shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The lookup order is the saved preference, then the list's mode, then the service's mode,
     * then SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the row written by saveListState into the activity's own preferences. The row is 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index. onPause calls it, and so does a manual refresh
     * before expanding.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in refreshProgressPending, which that method replays and onSaveInstanceState preserves.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a menu created later does not start
     * a spinner that is already finished.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * it to the JSON file. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840148_bd7ecc3fb8_playlist.json");
        Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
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
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840148_bd7ecc3fb8_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies only to a list that can be expanded. A list whose last status was expanded is
     * expanded again. A saved list is reloaded with a maximum age of 86400000 ms (24 hours). Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves the dialog text, the pending fetch item, the title and the refresh-menu flags, all of
     * which onCreate restores. The scroll offset is read from the live view only while the dialog
     * shows and its scroll view is found; otherwise the key is missing and onCreate reads it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with PLAYER_TYPE 3 unless a bind is already pending or made, binds
     * the cache service, registers the three local receivers and refreshes the controls.
     * localBroadcast comes from onCreate, which has already run.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache connection's callback starts CacheSyncTask, so a sync runs after each start
        // once the service reports.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered once per start and unregistered in onStop (the playlist
        // receiver once a playlist is set). The null checks keep repeated starts from registering
        // twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable list that has loaded, cancels the cache sync,
     * unbinds the services that have reported, unregisters the receivers, and clears the cached
     * title and seek-bar views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on stop once loaded, unless the manager is still saving or expanding.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing bindRequested lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With the view cleared, the next refreshPlaybackUi rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Saving here stores the row and current track before the activity leaves the foreground, so
     * the next refreshList can scroll back to the row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's static current list,
     * with repeat reset to OFF and the saved shuffle mode, then match it with the service and
     * display it. NOT_LOADED falls back to expanding from resources. ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if it has none or is playing ours
                boolean updateService = true;
                // updateService is decided before the list field is replaced, so it compares the
                // service's list with the list shown until now. Example: while the service plays
                // another screen's list, that playback keeps its list and only our adapter
                // changes.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Reset repeat mode to Off
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Keep the shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Only this branch saves the list again. The expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Show the paused state
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new list to the service if it has none or is playing ours
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Reset repeat mode to off
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Keep the shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist stops here even when the manager returned
                // no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // File is saved
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // File is set
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service's broadcasts into the controls. State changes switch the buttons, seek
     * bar and blinking, and redraw the rows. Position changes move the seek bar and the time.
     * Now-playing text and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check comes first, so while another list plays, even position and error
            // broadcasts are dropped.
            boolean playlistActive = isPlaylistActive();
            if (!playlistActive) {
                // Ignore broadcasts until our playlist is the one in the service
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown name, and a missing STATE extra gives a null name,
                // which also throws.
                AudioService.PlaybackState newState1 = AudioService.PlaybackState.valueOf(currentStateName);
                switch (newState1) {
                // A stop resets the seek bar and time, shows the play button, stops blinking with
                // the time left visible, and blanks the title unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedTime("0:00");
                    updatePlayPauseButtons(false);
                    // Stop blinking the elapsed time
                    if ((blinkTimer != null) && (elapsedTimeView != null)) {
                        blinkTimer.stop();
                        elapsedTimeView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the status text
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackUi also starts the one-second progress updater again.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    // Stop blinking the elapsed time
                    if ((blinkTimer != null) && (elapsedTimeView != null)) {
                        blinkTimer.stop();
                        elapsedTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The title is taken from the service immediately, and progress starts again from
                // 0:00 before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    // Stop blinking the elapsed time
                    if ((blinkTimer != null) && (elapsedTimeView != null)) {
                        blinkTimer.stop();
                        elapsedTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedTime("0:00");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Show the paused state
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when missing, goes to the seek bar when one has been
                // looked up, and always to the elapsed time through TimeFormatter.
                int seekPosition = 0;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title is
                // unset or already reads no_track. Missing or empty text shows no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with what the service is playing.
     * doInBackground runs on a background thread, and onPostExecute redraws the list on the main
     * thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Shoutcastradio_1599840148_bd7ecc3fb8 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This flag becomes the task's result, and onPostExecute redraws rows only when it is
            // true.
            Boolean updatesMade = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this list is not the service's, AudioItem.empty() is compared instead,
                    // and isActive keeps every row from being treated as current.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (isActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    String url;
                    int length = activity.playlist.size();
                    boolean isCurrent;
                    for (int i = 0; i < length; i++) {
                        // Checking isCancelled on each pass lets the cancel in onStop end the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            // Only items that already have a cache entry are checked against their
                            // files.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A complete entry loses its complete mark when caching is off or
                                // its file is gone. A DOWNLOADED entry becomes complete if its
                                // file exists and goes back to NONE if it does not. Example: with
                                // caching on but the file deleted, setComplete(url, false) runs
                                // and updatesMade becomes true.
                                if (cacheItem.complete) {
                                    // Cache marked complete
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        updatesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache is downloaded
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        // File is missing, so restore to none
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updatesMade = true;
                                }
                                // A queued item that can be downloaded and is not a live stream
                                // starts downloading when auto download is on. A PLAYING or
                                // STREAMING mark on any row other than the current item of the
                                // active list is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start downloading podcast items, but not radio items
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isActive || !isCurrent)) {
                                    // Stop the orphaned indicator
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }
                            // The current row of the active list is then marked STREAMING, PLAYING
                            // or PAUSED to match the service. A service in any other state leaves
                            // the mark alone.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    // Show that the current track is playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Show that the current track is paused
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and play marks are
                    // left untouched.
                    String url;
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // Cache marked complete
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        updatesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        // File is missing, so restore to none
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return updatesMade;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The cast holds because doInBackground returns its Boolean flag on every path.
            Boolean needsUpdate = (Boolean)obj;
            if (!isCancelled() && needsUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The setup order matters. localBroadcast must exist before onStart registers receivers. The
     * recycler and its layout manager must exist before refreshList. Restored dialog and menu
     * state feeds the playlist decision, and AutoPlayTrack from the launch intent must be read
     * before a list is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840148_bd7ecc3fb8_activity_title);
        // The music_controls stub is replaced by the radio controls layout. With the inflated id
        // set to NO_ID, the inflated root keeps whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must provide R.id.recycler, because later code such as playTrack reads its
        // adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // A recreated activity restores the dialog text, the title, the refresh flags and whether
        // the list can be expanded. A saved GettingTrackInfo item also counts as restoring track
        // info, which changes the load age used below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstWhenReady = false;
        // While the manager is already loading or expanding, no new request is sent, and the reply
        // reaches the receiver registered in onStart. A fresh start still works out whether the
        // list can be expanded, and an expansion in progress shows the spinner.
        if (Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_types, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_files);
            }
            if (Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Check the list type
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_types, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list is accepted up to 86400000 ms (24 hours) old. While a track-info
                // dialog shows or is being restored, 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Set up the track list in the activity
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Shoutcastradio_1599840148_bd7ecc3fb8/radio_playlist_30";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_files, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_titles, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_descriptions, R.array.Shoutcastradio_1599840148_bd7ecc3fb8_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist gives its list the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // A list that cannot be expanded is built synchronously and shown at once, without
                // the manager service or the refresh action.
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 makes applyToolbarColor take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryToolbarColor) {
        // A swatch of -1 leaves the controls' background alone. The primary color is applied
        // either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout bottomControls = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomControls != null) {
                bottomControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(primaryToolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running info fetch and drops the service reference. The playlist receiver is
     * unregistered here as well, because onStop keeps it registered while no list has arrived.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Share text starts from the service's now-playing text, unless that text is no_track,
        // followed by a remote item's uri. Without a service track it uses the list's current
        // item, and otherwise the station name. Example: title "Song A" on a remote stream gives
        // listening_to("Song A"), then a space, then the stream uri.
        case R.id.share:
            String nowPlaying = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying +=  item1.uri;
                }
            } else {
                if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
            break;
        // The scroll row is saved first, so refreshList can return to it when the expanded list
        // arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat choices need a loaded list; without one the item goes on to the super class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Stop is sent as an intent carrying the service's stop action.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }
        if ((!handled)) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, then appends the uri when it
     * is remote, then wraps the result in the listening_to string. For example, title "Intro"
     * with album "Live" and no artist or year gives "Intro (Live)". Without a title only the uri
     * is used. A null item yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            boolean hasTitle = (item.title != null) && (item.title.length() > 0);
            if (hasTitle) {
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                StringBuilder b = new StringBuilder();
                b.append(item.title);
                if (hasArtist || hasAlbum || hasYear) {
                    b.append(" (");
                    if (hasArtist) {
                        b.append(item.artist);
                        if (hasAlbum) {
                            b.append(", ");
                            b.append(item.album);
                        }
                        if (hasYear) {
                            b.append(", ");
                            b.append(item.year);
                        }
                    } else if (hasAlbum) {
                        b.append(item.album);
                        if (hasYear) {
                            b.append(", ");
                            b.append(item.year);
                        }
                    } else if (hasYear) {
                        b.append(item.year);
                    }
                    b.append(")");
                }
                nowPlaying = b.toString();
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        String str = getString(R.string.listening_to, nowPlaying);
        return str;
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     * showTrackInfo and the error paths of onPrepareDialog post through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Handles only the write-settings round trip. If access was granted and a request is pending,
     * it continues into the storage-permission step; otherwise the pending request is dropped. The
     * super class is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION_FOR_RESULT) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the slot code 1 to 3 stored by setRingtoneWithPermission. Each case maps
     * it to its RingtoneManager type and uses the stored track. A denied request or an empty
     * result changes nothing except clearing the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check the requestCode and permission result
        switch (requestCode) {
        case REQUEST_PERMISSION_TO_SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_PERMISSION_TO_SET_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_PERMISSION_TO_SET_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Need to reset for requests that have matching codes
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * True while the track-info dialog should be open. showTrackInfo sets it, the dialog's OK
     * button and cancel clear it, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoShowing;

    /**
     * Managed dialogs are prepared on every showDialog. For DIALOG_TRACK_INFO this fills the view
     * inflated in onCreateDialog, showing each heading, divider and text only when its string is
     * non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch for trackInfoItem using a
     * stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so the scroll view has
                        // laid out its new text before it scrolls.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream
                    if (hasChangedHtml(item.uri)) {
                        // Fetch the stream's metadata
                        trackInfoItem = item;
                        // The callback carries the activity and the item. Its onResult goes to
                        // showTrackInfo, and onError may record the uri in lastBadHtml.
                        StreamInfoTask task = new StreamInfoTask(new AudioItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Metadata for this stream could not be read before
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Audio track
                    trackInfoItem = item;
                    ItemInfoCallback callback = new ItemInfoCallback(this, item);
                    // Asset tracks are opened from the APK's assets, under the list's folder when
                    // one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoTask2 = new AssetInfoTask(callback);
                        trackInfoTask = trackInfoTask2;
                        try {
                            String fileName = item.uri;
                            String audioPath = playlist != null ? playlist.folder : null;
                            if ((audioPath != null) && !"".equals(audioPath)) {
                                fileName = audioPath + "/" + fileName;
                            }
                            trackInfoTask2.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowItemRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item, TrackInfoErrorRunnable removes the progress dialog and shows a
                // toast.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A managed dialog is created once per id and reused until removeDialog. trackInfoView is kept
     * so that onPrepareDialog and onSaveInstanceState can reach its child views. The progress
     * dialog is removed after each fetch, so it is built again for the next one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the dialog stops the fetch and removes the dialog, so the next request
            // builds a fresh one. With no task running, nothing is removed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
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

    /**
     * The share and refresh items are removed when they are not enabled. A reference to the
     * refresh item lets startRefreshProgress and stopRefreshProgress expand and collapse its
     * action view, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It posts on the seek bar
     * when there is one and otherwise on the elapsed-time view, and the chain ends once playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        elapsedTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The visibility the blink runnable applies next; it flips after every tick.
     */
    private boolean timeVisible = false;

    // Toggles the elapsed time on each tick while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedTimeView != null) {
                elapsedTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Play gives our list to the service and starts the list's current index, or 0 with no list.
     * Prev and next go through the service while our list is active; otherwise they only move the
     * local selection and redraw. The shuffle indicator toggles its mode, and the repeat indicator
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a confirming toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            boolean hasAudioService = audioService != null;
            switch (v.getId()) {
            case R.id.play:
                if (hasAudioService) {
                    // Explicitly set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (hasAudioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (hasAudioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;
            default:
                break;
            }
        }
    }

    private boolean shareAsAction;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled;

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. The ringtone entry also needs a phone radio. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index in the list. If the adapter has an item there and the service reference
     * exists, it gives the service our list and sends a play intent for that index. If the
     * connection has not reported yet, the same intent is used to bind; otherwise the controls
     * refresh at once. The title view is cleared first so the title is rewritten.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Refresh UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Groups 1 to 3 check write-settings access first, then either go straight to the
     * storage-permission step or go through the settings screen first. Handled groups return true.
     * Unknown groups, and an item id of -1, go to the super class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            AudioItem i;
            Intent intent;
            switch (groupId) {
            // Group ids match those added in onCreateItemContextMenu; the item id is the row position.
            case 1: {
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_TO_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_TO_SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_TO_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_TO_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_TO_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_TO_SET_ALARM, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        i = playlist.getItem(itemId);
                        if (i != null) {
                            String s = buildNowPlayingText(i);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ((intent != null)) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    i = playlist.getItem(itemId);
                    if (i != null) {
                        trackInfoItem = i;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a pending play intent for this row, carrying the playlist id, the manager
            // prefix, the title and a pending load intent, and hands it to the cache download as
            // its autoplay intent. Each PendingIntent gets its own code from RequestCodes.next(),
            // so the two stay distinct.
            case 11: {
                // Download and play
                if (playlist != null) {
                    i = playlist.getItem(itemId);
                    if ((i != null) && i.isDownloadable() && !i.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = i.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1599840148_bd7ecc3fb8_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same uri and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(i.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", i.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    i = playlist.getItem(itemId);
                    if ((i != null) && i.isDownloadable() && !i.type.isLiveStream()) {
                        // As in the download-and-play case, an unbound cache service is reached by
                        // starting it with a DOWNLOAD intent, here with autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", i.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(i.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    i = playlist.getItem(itemId);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of our list inside the
            // service; any other row is ignored.
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Rewind the track and reset the saved position
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the active current track the player is rewound before its saved
                    // position is reset to 0. For any other track only the position is reset, and
                    // that requires the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                // Delete download
                if (playlist != null) {
                    i = playlist.getItem(itemId);
                    if (i != null) {
                        // Deletion goes through a DELETE intent while the cache service is
                        // unbound, and through a direct call once it is bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", i.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(i.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Passes stream info for one item on to the activity. The address of a stream whose status
     * could not be read is stored only when trackNo (the error code) is -3 or -1.
     */
    static final class AudioItemCallback
    implements StreamInfoTask.ResultListener
    {
        final Shoutcastradio_1599840148_bd7ecc3fb8 activity;
        final AudioItem item;

        AudioItemCallback(Shoutcastradio_1599840148_bd7ecc3fb8 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 result)
        {
            activity.showTrackInfo(
                item, result);
        }

        @Override
        public final void onError(final String html, final int trackNo)
        {
            if (trackNo == -3 || trackNo == -1) {
                activity.lastBadHtml = html;
            }
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Shoutcastradio_1599840148_bd7ecc3fb8 activity;

        TrackInfoErrorRunnable(Shoutcastradio_1599840148_bd7ecc3fb8 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // 3 is the value of DIALOG_GETTING_TRACK_INFO, so the progress dialog is removed
            // before the failure toast appears.
            activity.removeDialog(3);
            Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show(
            );
        }
    }
}
