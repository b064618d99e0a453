/*
 * Shows a radio station playlist with play, pause and stop controls, and drives playback through
 * AudioService and download state through AudioCacheService, both reached by binding. onCreate
 * either builds the playlist directly from resource arrays or asks the PlaylistManager service to
 * load or expand it. Finished lists come back as broadcasts to PlaylistManagerReceiver, which
 * takes the list from the manager's static getLoadedPlaylist slot, syncs it with the audio service
 * and shows it. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters. Row context menus lead to ringtone setting (behind two permission
 * steps), sharing, downloads and a track info dialog filled by background info tasks.
 */
package com.mivorio.dev241078.app226678;

import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the transport buttons and receives row clicks and row
 * context menu requests from PlaylistAdapter through the two adapter listener interfaces.
 */
public class Shoutcastradio_1599840376_15db8a81f0 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type and lowercased by buildEventName, so "Radio" becomes
     * "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";
    /**
     * Bundle key for lastBadUrl, so a stream URL that failed is not queried again after the
     * activity is recreated.
     */
    private static final String LAST_BAD_STREAM = "LastBad7Html";
    /**
     * These TRACKINFO and state keys are written in onSaveInstanceState and read back in onCreate,
     * so the track info dialog and the title bar survive recreation with the same contents.
     */
    private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh indicator flags and the expandable flag, which must survive
     * recreation because playlist loading runs in a separate service and may still be in progress.
     */
    private static final String PROGRESS_START_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity's own private preferences; saveListState writes all three and
     * restoreListScroll reads LIST_INDEX to scroll the list back to the saved row.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog: the track info
     * view and the progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and the index later
     * supplies the station name for fallback share text.
     */
    int stationNameId = -1;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Set in onCreate; its adapter is created on the first refreshPlaylistList and is asked to
     * redraw after state changes.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist is built by the PlaylistManager service rather than directly in
     * onCreate; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained across a configuration change and
     * cleared again in onPause.
     */
    private boolean activityRetained;
    private TextView trackTitleView;
    private String statusText;
    /**
     * The activity's playlist; it may be swapped for the audio service's own instance when both
     * describe the same playlist, so their index and state stay shared.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private CacheConnection mediaDataLoader;
    /**
     * Used for most popup message.
     */
    private Toast statusToast = null;
    /**
     * Last toolbar swatch color, applied as background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Starting colors only; applyThemeColor overwrites both before they are used for tinting.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * True when the audio service is bound to the activity
     */
    private boolean serviceBound = false;
    /**
     * Set from the binder in audioConnection; stays null until the bind completes and is cleared
     * in onDestroy, so every use checks it.
     */
    private AudioService audioService;

    /**
     * The cache service and its bound flag are set by cacheConnection; onStop unbinds only when
     * cacheBound is true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Prevents a second bindService while the first bind is still pending; reset with serviceBound
     * in onStop so the next onStart binds again.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * which is how onStart avoids registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the row context menu: the three sound entries start disabled and are
     * only added and honored when their flag is true, while sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Background pass that reconciles cache records with files and playback state; started after
     * the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Toggles the current time view visibility while blinking.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible to mark a paused track; it is
     * started on pause and stopped on play or stop, where the view is forced back to VISIBLE
     * because stopping mid-cycle could leave it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so the first tick hides the view (the flag starts false)
                // and the next one shows it.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Held only when the refresh action is in the menu; expanding its action view serves as the
     * busy indicator while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * used to start refresh animation when operation begins
     */
    private boolean progressStartPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; set when the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * Created with the activity on the main thread, so runnables posted from info task callbacks
     * run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself after pause or stop; a position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through a view queues the next tick on the UI thread; when the
                        // seek bar is missing the time view is used instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int position = audioService.getPosition();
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
        }
    };
    /**
     * Rotation of the default display, recorded at creation.
     */
    private int displayRotation = -1;
    // handle track info dialog
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way, and it is saved
     * so onCreate can detect an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream info error callback and compared by isNewBadUrl so a URL that just
     * failed is not queried again; volatile makes a write from one thread visible to readers on
     * another.
     */
    volatile String lastBadUrl;
    /**
     * The sound request in flight: type 1, 2 or 3 (ringtone, notification, alarm) with the
     * playlist row; -1 means none. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once used so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Shared across instances; isParentReachable asks it whether the parent can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Builds share text as title plus an optional parenthesis of artist, album and year joined by
     * ", ", then the URI for remote items. Example: title "Song", artist "A", no album, year
     * "1999", remote uri "u" gives "Song (A, 1999) u". Without a title only the uri is used, and a
     * null item gives an empty string; the result always passes through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // so "Song" alone gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningText += album;
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listeningText += year;
                            }
                        }
                    }
                    listeningText += ")";
                }
                // Remote items carry their address so the recipient can open the stream; this runs
                // only in the titled branch, since the untitled one already uses the uri.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed the
     * pending sound request moves on to the storage permission step, otherwise it is dropped.
     * Other request codes fall through to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // if returning from set permission
            case REQUEST_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set; a return without a pending request does nothing.
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound after write-settings access: records the request, then asks
     * for storage permission with an explanation dialog if one was refused before, asks directly
     * if not, or sets the sound at once if granted. Asynchronous answers arrive in
     * onRequestPermissionsResult with the type as request code.
     */
    private void setRingtoneWithPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // user already asked for permission once
                final String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons because showConfirmDialog registers it for OK
                // and Cancel, so which tells them apart.
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1599840376_15db8a81f0.this, new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel save
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing by back or outside touch drops the request like Cancel.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission already granted, set ringtone now
            switch (type) {
                // Types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
                // TYPE_ALARM; any other value does nothing.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // reset item index
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840376_15db8a81f0_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Called from the info task callbacks with the fetched info: clears the task and pending item,
     * then on the UI thread removes the progress dialog, fills the dialog fields and shows
     * DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference and means no stream info;
                    // onPrepareDialog passes it for URLs that failed before, so only the item's
                    // own title and description are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // The song title goes below the item title after a blank line, e.g.
                            // "Station" and "Song" give "Station", blank line, "Song".
                            trackInfoTitle += sep + sep + title;
                        }
                        // Status 0 selects the offline text and any other value online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String fileUrl = item.uri;
                    isNewBadUrl(fileUrl);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one. Example: with lastBadUrl
     * "a", "a" gives false and "b" gives true; a null URL gives false.
     */
    private boolean isNewBadUrl(String fileUrl) {
        boolean isNew = false;
        if (fileUrl != null && !fileUrl.equals(lastBadUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * First step of setting a sound on devices where this app may not write system settings: asks
     * for confirmation, then opens the system write-settings page for this package. The request
     * stays pending and onActivityResult continues it.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // send user to global app settings
                        final Intent intent2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than the full app list.
                        final Uri uri = Uri.parse("package:com.mivorio.dev241078.app226678");
                        intent2.setData(uri);
                        startActivityForResult(intent2, REQUEST_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist (which may be
     * the same object), then stores its name under PLAYLIST_MODE where getPlaybackMode reads it.
     * Menu callers pass a null message and get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
        }
        // preserve setting
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaybackMode already sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service side goes through AudioService.setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one click listener, so callers must switch on which; the cancel listener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service's playlist is this
     * activity's, so audio from another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) { // media is playing
            // only show the pause button when the current playlist is playing
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queueing;
     * empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * A color of -1 means derive it from the toolbar_theme attribute's text color; any other value
     * is used as given. The accent color is derived from the same attribute, falling back to
     * themeColor. The result tints the play, pause and stop buttons and colors the title and time
     * text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int color2Id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (color2Id != 0) {
                // If the attribute is missing (id 0) and -1 was passed, themeColor keeps its
                // previous value.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color2Id));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        final int colorAccentId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorAccentId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorAccentId), themeColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that the device has telephony when a ringtone is wanted; the
     * first failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(final int itemIndex, final int type) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no end, so it cannot become a sound file.
                    if (item.type.isLiveStream()) {
                        // can't set live (infinite) stream as ringtone
                        String soundTypeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // cannot set ringtones on a phone without phone service
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // pass the ringtone arguments to the service
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    // this is invalid index
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // there is no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily, because onStop and layout changes can leave the reference unset.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current, then, if the service is available, gives it this playlist and starts
     * the play action with the row index. If the service is not bound yet, it is bound with the
     * same intent and onServiceConnected updates the UI; otherwise the UI updates now.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter, so a row index that the adapter cannot resolve
        // plays nothing.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            // force service to use the new list
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // force play to start
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            if (trackTitleView != null) {
                // Clearing the reference makes updatePlaybackUi reload the title, since it only
                // sets the title when this reference is null.
                trackTitleView = null;
            }
            if (!serviceBound) {
                // service will update us when it is ready
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // service is already bound
                updatePlaybackUi();
            }
        }
    }

    /**
     * Also stores the text in statusText, which is saved in the bundle and compared with the
     * no_track text by the audio receiver.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers pass only the three known types.
     */
    private String getSoundTypeName(final int type) {
        int typeName = 0;
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        name = getString(typeName);
        return name;
    }

    /**
     * Example: "Radio" becomes "radio_event".
     */
    private static String buildEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        // call parent implementation
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play reattaches this playlist to the service and
     * starts at the current index (0 without a playlist). Previous and next go to the service only
     * while it plays this playlist; otherwise they move the local index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // make sure the service is using the correct playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // force play to start
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            // isPlayingCurrentPlaylist is true only with a non-null service, which
                            // makes the service calls in this branch safe from null.
                            if (isPlayingCurrentPlaylist()) {
                                intent = new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    intent = new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceMode.MANUAL);
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    // Shuffle toggles: SEQUENTIAL goes to SHUFFLE and any other
                                    // mode goes back to SEQUENTIAL.
                                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
                                        // again; a missing playlist or mode counts as OFF, so the
                                        // first press selects ONE_TRACK.
                                        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (mode) {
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
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state and reads the
     * auto-play row, then gets a playlist. If the manager is idle, an expandable playlist is
     * requested from it and any other is built directly from resource arrays and shown. If the
     * manager is busy, the activity just waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840376_15db8a81f0_activity_title);
        final ViewStub controls_container = (ViewStub) findViewById(R.id.music_controls);
        if (controls_container != null) {
            controls_container.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own ids, so the play, pause and stop buttons
            // inside it are found by findViewById below.
            controls_container.setInflatedId(View.NO_ID);
            View controls_inflated = controls_container.inflate();
            if (controls_inflated == null) {
                controls_container.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultIndex(this);
        }
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            // in case details were displayed when activity was destroyed
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_STREAM);
            // get pending item if it exists
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACKINFO);
            // track info was being fetched
            if (pendingItem != null) {
                gettingInfo = true;
            }
            // restore track info data
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);
            // restore title bar
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(PROGRESS_START_PENDING);
            refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first row starts off; autoPlayTrack alone carries a launch request.
        autoPlayPending = false;
        // initialize playlist
        if (!Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840376_15db8a81f0_track_types, R.array.Shoutcastradio_1599840376_15db8a81f0_track_files);
            if (playlistExpandable) {
                // expandable playlists are loaded by the playlist manager
                refreshActionNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info was
                // open or being fetched.
                startPlaylistLoad((trackInfoShowing || gettingInfo) ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840376_15db8a81f0/radio_playlist_37";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Shoutcastradio_1599840376_15db8a81f0_track_files,
                        R.array.Shoutcastradio_1599840376_15db8a81f0_track_titles, R.array.Shoutcastradio_1599840376_15db8a81f0_track_descriptions,
                        R.array.Shoutcastradio_1599840376_15db8a81f0_track_types);
                // A directly built playlist always starts with repeat OFF and the saved shuffle
                // mode, and its id is this activity's class name, which the service uses to match
                // playlists.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistList();
            }
        } else {
            // the playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation both flags already came from the
                // bundle.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840376_15db8a81f0_track_types, R.array.Shoutcastradio_1599840376_15db8a81f0_track_files);
            }
            if (Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.isExpanding(this)) {
                // show we are waiting for expansion by animating a progress indicator
                startRefreshAnimation();
            }
        }
        // forces the media volume keys to be used by the app.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // setup banner ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is captured once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the color from the toolbar theme; the swatch callback may later pass a real
        // color.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs once; their contents are filled in onPrepareDialog each time
     * they are shown. The track info view is kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // inflate the view holding the track metadata
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear trackInfoShowing so the dialog is not
                                // reopened after recreation.
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACKINFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // show creates a fresh progress dialog; with no task running nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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

    /**
     * Initialize the contents of the Android Menu
     *
     * @param menu the menu containing the options.
     * @return boolean True means that an options menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // get the activity's menu inflator so we can inflate the menu...
        final MenuInflater inflater = getMenuInflater();
        // inflate the menu contained in xml
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // store ref. to refresh item to animate if expansion may take long time
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                // menu item exists so we can animate now
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels the info task, drops the service reference and stops blinking, then unregisters the
     * playlist receiver, which onStop leaves registered while no playlist has arrived.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Handles toolbar items; result true means handled. Refresh saves the scroll position before
     * forcing an expansion. Share text comes from the service's now-playing text plus a remote
     * URI, else the current playlist row, else the station name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                result = true;
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                result = true;
                Intent intent;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String action = audioService.getNowPlayingText();
                    // The no_track text is excluded because the audio receiver shows it when
                    // nothing is playing, and it would make poor share text.
                    if (action != null && action.length() > 0 && !action.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, action);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Fallback when neither the service nor the playlist gave any text.
                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items return false after changing the mode, so the superclass also
                // sees them.
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                result = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }
        // Short-circuit: the superclass runs only for items this method did not handle.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save the list position...
        saveListState();
        activityRetained = false;
    }

    /**
     * Fills the managed dialogs before each show. For track info, each of artist, album, year,
     * stream details and description shows its heading, divider and text only when non-empty. For
     * the progress dialog it starts a background fetch chosen by item type, so every showDialog
     * call starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView trackTitleView2;
                    TextView trackArtistView;
                    View heading;
                    View line;
                    TextView textView;
                    trackTitleView2 = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView2 != null) {
                        // An empty title falls back to the track_has_no_title text.
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackTitleView2.setText(trackTitle);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    trackArtistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistView != null) {
                            trackArtistView.setText(trackInfoArtist);
                            trackArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackArtistView != null) {
                            trackArtistView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTitleView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleView != null) {
                            albumTitleView.setText(trackInfoAlbum);
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out;
                                // before layout the scroll view has no content height and scrollTo
                                // would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACKINFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask, assets AssetInfoTask and everything else
                    // RemoteInfoTask.
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadUrl skips the network and shows the dialog with
                        // empty stream info right away.
                        if (isNewBadUrl(item.uri)) {
                            this.pendingItem = item;
                            final StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(final TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Remembering the failing URL lets the next request for it
                                    // skip the network.
                                    lastBadUrl = url;
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        final TrackInfoCallback resultListener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                // Results are passed on to
                                // Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoCallback along
                                // with this activity and the item.
                                new Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoCallback(
                                        Shoutcastradio_1599840376_15db8a81f0.this, item).onTrackInfo(result);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            trackInfoTask = assetTask;
                            final String fileName = item.uri;
                            try {
                                final AssetManager assets = getAssets();
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder: folder "music" and uri
                                // "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                                // alone.
                                final String filePath = (assetFolder != null && !"".equals(assetFolder))
                                        ? (assetFolder + "/" + fileName) : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{assets.openFd(filePath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            String warningText = "-";
                                            String results = "";
                                            final String line = item.title;
                                            if (line != null && line.length() > 0) {
                                                results += "\r\n" + line + "\r\n";
                                            }
                                            final String line2 =
                                                    item.description;
                                            if (line2 != null && line2.length() > 0) {
                                                results += line2 + "\r\n";
                                            }
                                            results +=
                                                    getString(R.string.unable_to_get_track_media_info);
                                            createAlertDialog(warningText, results, true);
                                        }
                                    });
                                }
                            }
                        } else {
                            // for remote files
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed and a warning is shown
                    // instead.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                                createAlertDialog(getString(R.string.title_warning),
                                        getString(R.string.unable_to_get_track_media_info), true);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type 1, 2 or 3 set by setRingtoneWithPermission. On a grant
     * the sound is set for pendingItemIndex; in every case the pending request is cleared
     * afterwards, which is after the index has been read.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, set the sound now
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, set the sound now
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, set the sound now
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Reachability is decided by the shared checker with "material".
        boolean reachable = themeChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * Only for manager-built playlists: refreshes ads, then re-expands if the manager's saved
     * status is EXPANDED or reloads with a one-day maximum age if it is SAVED; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears it.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item so an interrupted fetch can be detected, and reads the dialog's
     * scroll position only while the dialog is shown and its view exists; all other track info
     * fields are saved unconditionally.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // to avoid re-querying
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACKINFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_STREAM, lastBadUrl);
        // save track info status
        savedInstanceState.putBoolean(SHOWING_TRACKINFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_START_PENDING, progressStartPending);
        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED, refreshActionNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. onStop undoes
     * each of these, and the null checks prevent double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read on every start because it may have changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // bind the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type extra; serviceBound becomes
            // true only when audioConnection reports the connection.
            final Intent startIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to cacheConnection, which merges the cache files and
        // starts CacheSyncTask.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // register receiver to get feedback from the audio service
        if (audioReceiver == null) {
            // Audio receiver actions: state, now-playing text, position, track change and error.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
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
        // register receiver to get feedback from the SetRingtone service
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // register receiver to get feedback from the Playlist manager service
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Does nothing until the audio service is connected; onServiceConnected calls it again
        // then.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves a manager-built playlist unless the manager is already saving or expanding,
        // cancels the cache pass, unbinds both services and unregisters the receivers. View
        // references are dropped so they are looked up again after restart.
        super.onStop();
        // save playlist and status
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Reset with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // unregister the broadcast receiver used to get feedback from the audio service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // unregister the broadcast receiver used to get feedback from the SetRingtone
        // Service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister the broadcast receiver used to get feedback from the Playlist
        // Manager Service
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updatePlaybackUi reload the now-playing title.
        trackTitleView = null;
        seekBar = null;
        // A running refresh animation is collapsed; it restarts only when a new expansion begins.
        stopRefreshAnimation();
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background; bodyTextColor goes to
     * applyThemeColor, which also treats -1 as derive from theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout media_controls = findViewById(R.id.music_controls);
            if (media_controls != null) {
                media_controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840376_15db8a81f0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    /**
     * Negative positions, which adapters report for rows without a position, are ignored.
     */
    @Override
    public void onItemClick(final int clickedIndex) {
        if (clickedIndex < 0) {
            // not a valid position
            return;
        }
        // set the index of the track to play
        playTrack(clickedIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Defines behavior for creating the context menu for each AudioItem in the playlist view.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses the menu group id for the action and the row position as item id;
        // onContextItemSelected decodes both. The track info entry is added only when the row has
        // an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist row. Sound actions (groups 1
     * to 3) check write-settings access first and otherwise begin with that dialog. Other groups
     * cover share, track info, download, download-and-play, pause, stop, position reset and cache
     * deletion; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        Intent intent = null;
        boolean result = true;
        // An item without an id cannot name a row, so the superclass handles it.
        if (itemId != View.NO_ID) {
            switch (item.getGroupId()) {
                // the id of the parent menu item is the item index
                case 1: // Set Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The sound type passed on equals the group id, 1 to 3.
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // Set Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (shareItemEnabled) {
                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                // An empty text falls back to the station name, as in the toolbar
                                // share.
                                String text = buildListeningText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // there is no playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingItem to start the fetch.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                // Downloads are addressed by the item's URI.
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                case 14: // play immediately
                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 12: // download
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded; the
                        // bound service is called directly, otherwise a DOWNLOAD intent starts the
                        // cache service.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Builds a PendingIntent for the audio service's PLAY action with row,
                            // playlist id, manager prefix, optional title and a nested
                            // PendingIntent that loads the playlist, then hands it to the cache
                            // service for its download. With flags 0, an existing PendingIntent
                            // with the same request code and matching intent would be returned
                            // with its old extras, so each gets its own code from
                            // RequestCodes.next().
                            final int requestId = RequestCodes.next();
                            final Playlist tempList = playlist;
                            final String title = item2.title;
                            final Intent controlIntent = new Intent(
                                    "com.mivorio.dev241078.app226678.audio.action.PLAY", null, this,
                                    AudioService.class);
                            controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                            controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (tempList != null) {
                                controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                        tempList.id);
                            }
                            controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            final Intent playlistLoadIntent = Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.buildLoadIntent(
                                    this, "Shoutcastradio_1599840376_15db8a81f0_playlist.json");
                            controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            final PendingIntent playResultIntent = PendingIntent.getService(this, requestId, controlIntent, 0);
                            if (playResultIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, playResultIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                            playResultIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is using.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets progress: for the current row the service position and cached progress
                // are both reset; for other rows only the cached progress, which needs the bound
                // cache service. The list redraws only if something changed.
                case 18:
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // Without a bound cache service, deletion goes through a DELETE intent
                            // to it.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(item2.uri);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
     * The stored string is written by setShuffleMode from mode.name(), so valueOf gets back the
     * same constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Builds a default playlist and places it in the manager's static slot before starting the
     * EXPAND action with the resource ids, file name and a save-after-expanding flag. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // force a playlist expand
        final Intent expandIntent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840376_15db8a81f0/radio_playlist_37";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander's result is handed to the manager through setLoadedPlaylist before the
        // service is started. The PLAYLIST_EXPANDED handler later reads its playlist from the same
        // place.
        Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.setLoadedPlaylist(
                expander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840376_15db8a81f0_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840376_15db8a81f0_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840376_15db8a81f0_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840376_15db8a81f0_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840376_15db8a81f0_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap the playlist.
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840376_15db8a81f0));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the last list scroll position
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // A launch row plays only if the service is stopped, or paused on another playlist, so
            // a paused track of this playlist is not restarted. The row is consumed either way.
            if (autoPlayTrack >= 0) {
                final boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                // Neither request is set, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preferences file for shuffle and repeat modes, separate from the activity's own
        // preferences used for scroll state.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Missing data defaults to row 0, the top of the list.
            int firstVisibleIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * NO_POSITION, reported when no row is fully visible or the list is empty, is stored as 0.
     */
    private void saveListState() {
        // save the list position...
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is using the same playlist as this activity, whether or not audio
     * is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Inflated by onCreateDialog; null until the track info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhoneService() {
        boolean phoneService = true;
        final TelephonyManager tp = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tp != null) {
            final int phoneType = tp.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneService = false;
            }
        }
        return phoneService;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; read-only storage fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // checks that a cached file is present on storage
    private boolean cachedFileExists(final String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise the cache
        // service turns the name into a path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Without the menu item the request is stored in progressStartPending for onCreateOptionsMenu;
     * with it the action view expands now and the flag clears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressStartPending = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Method for handling dynamic updates to the player controls
     */
    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is set only when no title
        // view is cached, the time shows the position or "0:00", and the once-a-second updater
        // starts when audio is playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect, takes the service from the binder, marks it bound, updates the UI and starts
     * blinking if paused. It then reconciles playlists and honors any auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName comp, final IBinder service) {
            // get the service from the binder
            final ServiceBinder binder = (ServiceBinder) service;
            // store the service so we can communicate with it.
            audioService = (AudioService) binder.serviceReference.get();
            // update the flag to indicate our bind request has been serviced
            serviceBound = true;
            // update the ui
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // set visual indication
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // this may be a new playlist that was created when expanded by another
                // activity
                final Playlist serviceList = audioService.getPlaylist();
                // If the service holds a non-empty list with the same identity, its instance
                // replaces ours so index and state match the player; an empty or null service list
                // receives ours instead. A non-empty different list is left alone.
                if (serviceList != null && serviceList.size() != 0) { // if non-empty
                    if (playlist.isSamePlaylist(serviceList)) {
                        // restore the original list and it's state
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // update list displayed in play view
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // Same condition as refreshPlaylistList: play the launch row only if stopped
                    // or paused on another playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Here pending auto-play starts the first row without checking the player
                    // state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName comp) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the service switches to the shared "audio_cache.dat" file and merges this
     * activity's own cache file into it before CacheSyncTask starts, so the sync pass sees the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName comp, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840376_15db8a81f0_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1599840376_15db8a81f0.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName comp) {
            cacheBound = false;
            mediaDataLoader = null;
        }
    };

    /**
     * Saves the current playlist to the playlist file through the manager service. The playlist is
     * handed over with setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840376_15db8a81f0_playlist.json");
        // make sure manager is able to save the playlist
        final Playlist tempList = playlist;
        // The Playlist object travels through the manager's static slot, not the intent; it must
        // be set before startService so the service finds it.
        Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.setLoadedPlaylist(tempList);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping the current track.
     */
    private void syncServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            // get the playlist that the audioService is using
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // A service list that is not newList itself is kept, unless it is the same
                // playlist as newList.
                if (serviceList != newList) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // When the service list has no valid current index or it points at a different
                    // item than the one playing, the playing item is looked up in newList by item,
                    // then by URI. Example: playing uri "x" found at row 4 makes row 4 current in
                    // newList.
                    if (currentTrack == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // try to find track in new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newList.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrack)) {
                        // save as current track index
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // new list is up to date with the service state
                newList.playbackState = audioService.getState();
            }
            // update the playlist that the service is using
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Walks the playlist in the background and brings cache records in line with files on disk and
     * the player. Returns whether anything changed; onPostExecute redraws the list only then and
     * only if not cancelled. The loop checks isCancelled on every row so onStop's cancel ends it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the task reads the activity's fields directly.
         */
        Shoutcastradio_1599840376_15db8a81f0 activity;

        @Override
        protected Object doInBackground(final Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean storageAvailable = CachePrefs.isCacheEnabled();
                final boolean resumeDownloads = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayQueue = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When this playlist is not the play queue, AudioItem.empty() is used as the
                    // item to compare rows with.
                    AudioItem currentItem = ((isPlayQueue) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                // A complete record whose file is gone, or with the cache
                                // disabled, is marked incomplete.
                                if (cacheItem.complete) {
                                    // confirm the file still exists
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads resume only when auto-download is on and the
                                // item is downloadable and not live; PLAYING or STREAMING on a row
                                // that is not the current item of the play queue becomes STOPPED.
                                if (resumeDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayQueue || !isCurrent)) {
                                    activity.cacheService.setState(fileName,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayQueue && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file completeness is reconciled; playback
                    // states are not touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // An intact complete file needs no change, so changed
                                        // stays as it was.
                                        continue;
                                    }
                                    activity.cacheService.setComplete(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            final boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; both are received without
     * further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback
            } else {
                if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Extra holding a PlaylistStatus name in manager ERROR broadcasts.
     */
    private static final String PLAYLIST_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes set the
     * buttons, time, blinking and title for each state and then redraw the list; position,
     * now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // only receive feedback if playing media that references playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState mState = AudioService.PlaybackState.valueOf(state);
                switch (mState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // update progress indicator
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // set visual indication
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // change pause button to play button
                        updatePlayPauseButtons(false);
                        // set visual indication
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Playing:
                        // update the ui
                        updatePlaybackUi();
                        // change play button to pause button
                        updatePlayPauseButtons(true);
                        // set visual indication
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        // set track info
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // change play button to pause button
                        updatePlayPauseButtons(true);
                        // set visual indication
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                    // extract the new position and use it to update the ui...
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // update the meta data and update the ui
                        String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track; while stopped, a non-empty text becomes ""
                        // if the title already shows something other than no_track, so a late
                        // update does not revive a stopped title.
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the saved shuffle mode,
     * sync the service and redraw; LOADED also saves and refreshes the controls. NOT_LOADED starts
     * an expansion; ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // we may need to update audio service with new list details
                boolean serviceUsing;
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one; true also when the service has no list.
                serviceUsing = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode is always set to OFF here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaybackMode();
                Playlist newPlaylist = Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // use the playlist the manager loaded
                    playlist = newPlaylist;
                    // restore our repeat mode status
                    playlist.repeatMode = repeatMode;
                    // restore our shuffle status
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (serviceUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // update the ui
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // set visual indication
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist can't be loaded if doesn't exist so we expand it
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // we may need to update audio service with new list details
                boolean serviceUsing;
                serviceUsing = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaybackMode();
                // No save here: expandPlaylist asked the manager to save after expanding.
                Playlist newPlaylist = Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // use the playlist the manager expanded
                    playlist = newPlaylist;
                    // restore our repeat mode status
                    playlist.repeatMode = repeatMode;
                    // restore our shuffle status
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (serviceUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even if no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_STATUS);
                PlaylistStatus playlistStatus;
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    // perform action based on error type
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive performs no work, so any broadcast delivered here is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
