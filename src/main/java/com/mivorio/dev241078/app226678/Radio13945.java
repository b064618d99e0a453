/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents, while a bound AudioCacheService tracks
 * downloads. The playlist is either built straight from resource arrays or loaded and expanded in
 * the background by Radio13945_PlaylistManager, which passes the result back through a static and
 * a local broadcast handled by PlaylistManagerReceiver. Playback changes arrive through
 * AudioServiceReceiver broadcasts and the service connection callback, which update the title, the
 * time text, the play/pause buttons and the paused blink. Long-press items open track info fetched
 * by background tasks, set sounds after permission checks, share, or manage cached downloads.
 * onStart binds the services and registers receivers, onStop saves the list and undoes both, and
 * CacheSyncTask reconciles cache entries with the playlist whenever the cache service connects.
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

public class Radio13945 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; GETTING_TRACK_INFO is the indeterminate progress dialog shown while a fetch
     * runs, SHOW_TRACK_INFO is the result dialog that replaces it.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    // Player type handed to the audio service by this activity
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Sound kinds sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to labels by
     * getTypeName. They differ from the request types 1, 2 and 3 used by applyWithPermission and
     * onRequestPermissionsResult: type 3 maps to TYPE_ALARM_SOUND, whose value is 4.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Context menu group ids. onCreateItemContextMenu adds items in five of these groups, while
     * onContextItemSelected handles all of them; in every case the item id carries the playlist
     * position of the long-pressed row.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_CACHE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    // Save instanceState
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Like the other keys in this block, written in onSaveInstanceState and read back in onCreate
     * so a track info fetch or dialog, the status text and the refresh-progress flags survive
     * recreation.
     */
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATUS_TEXT = "StatusText";
    private final static String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACKINFO_ARTIST = "TrackInfoArtist";
    private final static String TRACKINFO_YEAR = "TrackInfoYear";
    private final static String TRACKINFO_TITLE = "TrackInfoTitle";
    private final static String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Launch intent extras read in onCreate; AUTO_PLAY_TRACK is a playlist index to start once
     * both the playlist and the service are ready, and -1 when absent.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private final static String FROM_NOTIFICATION = "fromNotification";

    private static boolean startupFlag = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the fixed
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last non-default swatch color from onToolbarSwatchReady, painted on the controls container.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a message should
     * stay on screen.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * binding completes, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound tells onStop whether cacheServiceConnection must be unbound; audioCacheService,
     * when null, makes the context menu fall back to intents that start the cache service instead
     * of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciling task started on each cache service connection; onStop cancels it because it
     * holds this activity and walks its playlist.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text shown by the SHOW_TRACK_INFO dialog. fillTrackInfo writes these fields, onPrepareDialog
     * reads them, and they are saved in the instance state so the dialog can be rebuilt after
     * recreation; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the GETTING_TRACK_INFO dialog shows and cleared
     * by showTrackInfo, by a cancel, or on an asset read failure. onSaveInstanceState saves it
     * only while it is non-null, so a restored activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL of the last failed info fetch, set by the StreamInfoTask error callback. A
     * request for the same URL skips the network and shows empty info, as isNewHtml returns false
     * for it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for background expansion; it decides whether onCreate
     * loads a saved file or builds the list directly, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0; both clear it once
     * used.
     */
    private boolean autoExpandPending;
    private boolean configRetained;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * progressRunning records a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the result dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheConnection adSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet looked up; onCreate fills it from StationNames, and sharing falls back to
     * that station name when no track text is available.
     */
    int defaultNameId = -1;

    /**
     * The request type (1 to 3) and playlist position waiting on a permission grant or the write
     * settings screen; -1 in both means nothing is pending. Every dialog cancel, denial or
     * completed request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColor replaces them with the toolbar theme or swatch
     * colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected; serviceBindRequested stops onStart and
     * playTrack from binding a second time while a bind is already pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * As initialized here only sharing is enabled; each flag is checked both when building the
     * context menu and again when handling its selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so track info callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * On connection the UI is refreshed, the time blinks if the service is paused on this list,
     * and the playlists are reconciled: a service with no list receives this one, and a service
     * holding the same list becomes the owner of the shared instance. Pending auto-play then
     * starts only if the service is stopped, or paused on another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can yield null, so audioService is checked before each use
            // below.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // Blink the time while paused
            if (audioService != null) {
                if (isPlaylistActive()) {
                    AudioService.PlaybackState ps = audioService.getState();
                    if (ps == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service is not initialized with current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else {
                    // A service holding a different list is left alone; isPlaylistActive then
                    // stays false, so this screen ignores the service's broadcasts and its buttons
                    // send intents without moving another list's state.
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist: use the service's copy
                        playlist = servicePlaylist;

                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A playing service is never interrupted by auto-play. autoPlayTrack is reset to
                // -1 whether or not it played, so a reconnection does not start it again; for
                // example, with autoPlayTrack 2 and the service stopped, track 2 plays once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                } else {
                    if (autoExpandPending) {
                        playTrack(0);
                        autoExpandPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13945_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13945.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The connection drop only clears the bound flag and the ad session; audioCacheService
            // keeps its reference.
            adSession = null;
        }
    };

    /**
     * Each tick shows or hides the time text and flips blinkVisible for the next tick;
     * startBlinking runs it while paused and stopBlinking leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time text, then reposts itself after 1000
     * ms as long as the service is playing, so the chain ends on its own at pause or stop. A
     * position of -1 shows "0:00"; without a seek bar it reposts on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title followed by the present parts among artist, album and year
     * in parentheses, the URI appended for live streams, or the URI alone when there is no title.
     * With title "Morning", no artist, album "Live" and year "1999" the inner text is "Morning
     * (Live, 1999)". A null item or one with neither title nor URI gives an empty inner label,
     * still wrapped by the listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    name = details + ")";
                }

                // For live streams the URI follows the name after a single space, since name is
                // known to be non-empty here.
                if (item.type.isLiveStream()) {
                    label = (name.length() > 0 ? name + " " : name) + item.uri;
                } else {
                    label = name;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. If missing, it either explains
     * first and asks on OK, or asks directly, with the request type as the request code so
     * onRequestPermissionsResult can finish the job with the stored position. If already granted
     * it applies the sound at once and clears the pending pair.
     */
    private void applyWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // Uses the stored field as the request code; it equals type
                                    // unless the pending pair was replaced while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Radio13945.this, permissions, pendingPermissionRequest);
                                    break;
                                }

                                // Cancel, any other button and the cancel listener below all clear
                                // the pending pair so a later settings result cannot replay a
                                // request the user declined.
                                case Dialog.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;

                                    break;
                                }
                            }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }

            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }

        // Request types map to sound kinds: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION_SOUND, 3 to
        // TYPE_ALARM_SOUND; any other type does nothing but still clears the pending pair.
        switch (type) {
            case 1: {
                setAsSound(position, TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsSound(position, TYPE_NOTIFICATION_SOUND);
                break;
            }

            case 3: {
                setAsSound(position, TYPE_ALARM_SOUND);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age it
     * accepts. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second makes the receiver expand the list from resources instead. onCreate passes 0 while a
     * track info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.LOAD", null, this, Radio13945_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13945_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Called by the fetch callbacks and the asset failure path. It clears the task and pending
     * item at once so a save does not restart a finished fetch, then posts the dialog swap to the
     * main thread: the progress dialog is dropped, the fields filled, the scroll reset to 0, and
     * showingTrackInfo set before showDialog so onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(GETTING_TRACK_INFO);

                                 fillTrackInfo(item, info);

                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;

                                 showDialog(SHOW_TRACK_INFO);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Only the instance returned by TrackInfo2.empty() counts as empty, because the comparison
        // is by reference. For a stream with a title, the dialog title becomes the item title, two
        // line breaks, then the stream's title.
        if (info != null && info != TrackInfo2.empty()) {
            // The dialog text uses the platform line separator, so the stream title sits after one
            // blank line and each stream statistic gets its own line; a nonzero status reads as
            // online.
            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always reset to empty here, so onPrepareDialog hides those
        // three sections for every fetch result handled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then persists its name under PLAYLIST_MODE with a synchronous commit so
     * getShuffleMode reads it straight back. The toast shows only for a non-empty message; menu
     * items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffle;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sends the mode to the service, sets it on the local playlist and persists its name under
     * REPEAT_MODE; the toast follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only while the service is playing this activity's own list;
     * otherwise play is visible. Buttons are looked up lazily because onStop and the layout may
     * leave the fields null.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URL that is not the last one that failed; null returns false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On OK opens the system screen for granting this package the write settings permission, with
     * request code 50; onActivityResult checks the grant on return and replays the stored request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Carries the current selection and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service untouched, when the service holds a different list
        // that isSamePlaylist rejects. Otherwise it keeps the service's index when the item there
        // is still the service's current item, else finds that item in the new list by item and
        // then by URI; for example, an item that moved from index 4 to 6 gives 6. An index is set
        // only when valid, and the playback state is copied so the new list stays in play mode.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int which = servicePlaylist.getCurrentIndex();
                    if (which == -1 || !AudioItem.areSame(servicePlaylist.getItem(which), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Location may have changed
                            which = newPlaylist.indexOf(currentItem);
                            if (which == -1) {
                                which = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            which = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(which)) {
                        newPlaylist.setCurrentIndex(which);
                    }
                }

                // Keep play mode active
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * A color of -1 means use the toolbar theme's text color; when the theme attribute is missing
     * the previous primaryColor stays. The play, pause and stop icons and the title and time text
     * are tinted with primaryColor, and accentColor is derived from the theme and primaryColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that the device has a phone; each
     * failure shows a long toast naming the problem. On success SetRingtoneService receives the
     * item, the playlist folder and the sound kind, and reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int which, int operation) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sel = null;
                if (playlist.isValidIndex(which)) {
                    sel = playlist.getItem(which);
                }

                if (sel != null) {
                    if (sel.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeName(operation));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!supportsRingtones() && operation == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", sel);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", operation);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(operation));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, since onStop does not keep it and the controls come from a
     * stub.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Sets the local index, reads the item through the adapter, and only if both it and the
     * service exist pushes the playlist to the service and sends a play intent with the index.
     * trackTitleView is cleared so updateNowPlaying writes the new now-playing text; when not yet
     * bound it binds with the same intent and the UI update happens in onServiceConnected.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            // Keep service synced
            audioService.setPlaylist(playlist);

            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", which);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Stores the text before touching the view so it can be saved even when the title view is not
     * found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three TYPE_ values; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;

        switch (type) {
            case TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case TYPE_NOTIFICATION_SOUND: {
                resId = R.string.notification_sound;
                break;
            }

            case TYPE_ALARM_SOUND: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the same asset folder, modes and id used in onCreate,
     * hands it to the manager through a static, then asks the manager to fill it from the four
     * resource arrays and save the result. The refresh progress runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // Start expanding the playlist in the background
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13945_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Must match the folder used when building from resources in onCreate.
        builder.assetPath = "Radio13945/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, matching the direct build in onCreate so lists
        // from either path can be compared.
        builder.id = getClass().getName();

        // Pass the playlist to the manager through a static
        Radio13945_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand and save locally
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13945_track_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13945_track_titles);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13945_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13945_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13945_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, and restores the
     * saved scroll position. With the service bound it then handles pending auto-play the same way
     * onServiceConnected does; without a service these flags are left for onServiceConnected.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio13945);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (autoExpandPending) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                            playTrack(0);
                        }
                    } else {
                        // No auto-play and no pending expansion: nothing more to do, and
                        // autoExpandPending is already false.
                        return;
                    }
                }

                autoExpandPending = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file used for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, then the local playlist's, then the service's, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode ret = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0 when nothing was
     * saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    // Stops blinking and leaves the time visible
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The test most UI paths use to decide whether the service's activity concerns this screen:
     * true only when the service holds a list that matches this one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the write settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Without a telephony service it assumes ringtones work; a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean supportsRingtones() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        int t = tm.getPhoneType();

        return (t != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * With the refresh item present, expands its action view at once and clears the flag;
     * otherwise sets progressRunning so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the service is bound and playing this list. The title is set only when
     * trackTitleView is null, which holds after onStop or playTrack cleared it; later title
     * changes come from broadcasts. A playing service starts the progressUpdater chain after one
     * second.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through a static and starts a SAVE; the
     * PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.SAVE", null, this, Radio13945_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13945_playlist.json");

        // Pass the playlist to the manager through a static
        Radio13945_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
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
     * Adds entries only for a valid index, using the index as the item id so onContextItemSelected
     * can find the row. The track info entry needs a non-null item; ringtone also needs a phone,
     * and each sound or share entry needs its allowed flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_GROUP, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && supportsRingtones()) {
                menu.add(RINGTONE_GROUP, which, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, which, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_GROUP, which, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_GROUP, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13945_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    applyWithPermission(pendingPermissionRequest, pendingRingtoneType);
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
     * Play pushes this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this list; otherwise
     * they just move the local selection and redraw rows without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Keep service synced
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Play current item
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    this.startService(notificationIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(notificationIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent notificationIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    this.startService(notificationIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent notificationIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    this.startService(notificationIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode ss = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two modes.
                if (ss == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so each tap cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode rs = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rs) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Process long-click menu items, including ringtones and other sounds
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu and goes to the superclass.
        int which = item.getItemId();

        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // matching fetch task.
            case TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem sel = playlist.getItem(which);
                    if (sel != null) {
                        pendingTrackItem = sel;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            // Each sound entry first needs the write settings permission, detoured through the
            // system screen when missing, and then storage permission inside applyWithPermission.
            case RINGTONE_GROUP: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, which);
                    } else {
                        requestWriteSettings(1, which);
                    }
                }

                break;
            }

            case NOTIFICATION_GROUP: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, which);
                    } else {
                        requestWriteSettings(2, which);
                    }
                }

                break;
            }

            case ALARM_GROUP: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, which);
                    } else {
                        requestWriteSettings(3, which);
                    }
                }

                break;
            }

            case SHARE_GROUP: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(which);
                        if (sel != null) {
                            String message = getTrackLabel(sel);

                            // Falls back to the station name when the label is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, defaultNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Builds a play intent carrying the index, player type, playlist id, manager action
            // prefix, title and a PendingIntent that loads the saved playlist file, and hands a
            // PendingIntent for it to the download. Each PendingIntent gets its own
            // RequestCodes.next() code so it does not match an earlier one that differs only in
            // extras. A bound cache service is called directly; otherwise the cache service is
            // started with the same data as extras.
            case DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem sel = playlist.getItem(which);
                    if (sel != null && sel.isDownloadable() && !sel.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = sel.title;

                        // Play the item once the download completes
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13945_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio13945_PlaylistManager.createLoadIntent(this, "Radio13945_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(sel.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", sel.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Downloads skip live streams and items that are not downloadable; a bound cache
            // service is called directly, else it is started with autoplay off.
            case DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem sel = playlist.getItem(which);
                    if (sel != null && sel.isDownloadable() && !sel.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", sel.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(sel.uri);
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOAD_GROUP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem sel = playlist.getItem(which);
                    if (sel != null) {
                        audioCacheService.cancelDownload(sel.uri);
                    }
                }

                break;
            }

            case PLAY_GROUP:
            case PLAY_CACHE_GROUP:
            {
                playTrack(which);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only when the long-pressed row is the current item of the list
            // the service is playing.
            case PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                    if (isActive) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent pEvent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pEvent);
                    }
                }

                break;
            }

            case STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                    if (isActive) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // For the active item both the service position and the cached progress go back to 0;
            // for any other item only the cached progress does, which needs a bound cache service.
            // Rows are redrawn only when something was reset.
            case RESET_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                    if (isActive) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(which), 0);
                        }

                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(which), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem sel = playlist.getItem(which);
                    if (sel != null) {
                        // Without a bound cache service the delete is sent as an intent that
                        // starts the service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", sel.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(sel.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13945_activity_title);

        // Add optional controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View stubbed = stub.inflate();
            if (stubbed == null) {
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when adapter contents change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultNameId == -1) {
            defaultNameId = StationNames.getDefaultIndex(this);
        }

        // A restored pending fetch counts as showing track info, which later makes the load accept
        // only a fresh file via a maximum age of 0.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showTrackInfo;

            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Re-applies the saved title text.
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent i = getIntent();
        if (i != null) {
            // -1 when the launch intent has no auto-play index.
            autoPlayTrack = i.getIntExtra(AUTO_PLAY_TRACK, -1);
            i.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoExpandPending = false;

        // If the manager is not already working, an expandable list is loaded from its saved file
        // and a plain one is built at once from the resource arrays. If it is still loading, for
        // example from before recreation, no second request is made: flags are set only on a fresh
        // start and progress shown while it expands, and the result arrives through the receiver
        // registered in onStart.
        if (!Radio13945_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13945_track_types, R.array.Radio13945_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to one day old
                long maxAgeMs = 86400000L;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMs = 0;
                }

                startPlaylistLoad(maxAgeMs);
            } else {
                // A list that needs no expansion is built directly from the resource arrays, with
                // no background work. The folder must match the one used in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Radio13945/radio_playlist_8";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio13945_track_files,
                    R.array.Radio13945_track_titles, R.array.Radio13945_track_descriptions, R.array.Radio13945_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13945_track_types, R.array.Radio13945_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio13945_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout al = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, al);

        // Save display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dm = wm.getDefaultDisplay();
        if (dm != null) {
            displayRotation = dm.getRotation();
        }

        // -1 selects the toolbar theme colors; onToolbarSwatchReady applies the swatch colors
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Both dialogs are built once and cached by the activity until removeDialog drops them;
     * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its views. OK and
     * cancel on the result dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dlgInterface, int which) {
                                   showingTrackInfo = false;
                               }
                           }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dlgInterface) {
                                   showingTrackInfo = false;
                               }
                           }
                    )
                    .create();

                break;
            }

            // Cancelling stops the running fetch, clears the pending item and drops the dialog, so
            // the next request builds and prepares a new one; with no task running the cancel only
            // closes it.
            case GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dlgInterface) {
                               if (trackInfoTask != null) {
                                   trackInfoTask.cancel(true);
                                   trackInfoTask = null;

                                   pendingTrackItem = null;

                                   removeDialog(GETTING_TRACK_INFO);
                               }
                           }
                       }
                );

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
     * The share item is forced into the action bar when sharing is on, else removed. The refresh
     * item is kept only for expandable lists, and a progress request made before the menu existed
     * is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Also removes the playlist receiver, which onStop keeps registered while the playlist is
     * still null.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        blinkTimer.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Items that set ret are consumed here; the shuffle items and unknown ids leave ret false and
     * also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                ret = true;
                break;
            }

            // Saves the scroll position first, then rebuilds the list from resources in the
            // background.
            case R.id.refresh: {
                saveScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            }

            // Builds the message from the service's now-playing text unless it is the no_track
            // string, appending the URI for a live stream; without a current service track it uses
            // the label of the local current item, and as a last resort the station name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.type.isLiveStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, defaultNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                ret = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(notificationIntent);
                }

                ret = true;
                break;
            }

            default: {
                break;
            }
        }

        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here lets refreshList restore the same first visible row.
        saveScroll();

        configRetained = false;
    }

    /**
     * SHOW_TRACK_INFO fills the stored view, showing heading, divider and text for each non-empty
     * section and hiding all three otherwise; a missing title reads track_has_no_title.
     * GETTING_TRACK_INFO starts the fetch for the pending item, which later calls showTrackInfo to
     * swap dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;

                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String infoTitle = trackInfoTitle;
                            if (infoTitle == null || infoTitle.length() == 0) {
                                infoTitle = getString(R.string.track_has_no_title);
                            }
                            tv.setText(infoTitle);
                        }

                        View tiv;

                        tiv = trackInfoView.findViewById(R.id.artist_heading);
                        View liv = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (tiv != null) {
                                tiv.setVisibility(View.VISIBLE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tiv != null) {
                                tiv.setVisibility(View.GONE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        tiv = trackInfoView.findViewById(R.id.album_heading);
                        liv = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (tiv != null) {
                                tiv.setVisibility(View.VISIBLE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tiv != null) {
                                tiv.setVisibility(View.GONE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        tiv = trackInfoView.findViewById(R.id.year_heading);
                        liv = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (tiv != null) {
                                tiv.setVisibility(View.VISIBLE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tiv != null) {
                                tiv.setVisibility(View.GONE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        tiv = trackInfoView.findViewById(R.id.shoutcast_heading);
                        liv = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (tiv != null) {
                                tiv.setVisibility(View.VISIBLE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tiv != null) {
                                tiv.setVisibility(View.GONE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        tiv = trackInfoView.findViewById(R.id.description_heading);
                        liv = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (tiv != null) {
                                tiv.setVisibility(View.VISIBLE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the description is laid
                                // out; a scroll made before layout would have no height to scroll
                                // through.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (tiv != null) {
                                tiv.setVisibility(View.GONE);
                            }
                            if (liv != null) {
                                liv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use StreamInfoTask, except that a URL that already failed shows
                    // empty info without a request.
                    if (item.type.isLiveStream()) {
                        // Online station
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;

                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Recording the failed URL makes the next request for the same
                                    // stream skip the network.
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;

                        // Track info could come from asset or remote file
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                new GetShoutcastDetails_DeleteThis(Radio13945.this, item).onTrackInfo(result);
                            }
                        };
                        // Asset items read metadata from an asset descriptor, others from their
                        // URI through RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            // Get track metadata from asset
                            try {
                                String location = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "f" and URI "a.mp3" this gives "f/a.mp3"; a null or
                                // empty folder leaves "a.mp3".
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + location : location;

                                task.execute(getAssets().openFd(filename));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                this.pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         showTrackInfo(item, TrackInfo2.empty());
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            // External file
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is dropped through a posted call
                    // that runs after preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(GETTING_TRACK_INFO);
                                         }
                                     }
                        );
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types used by applyWithPermission; a grant applies the matching
     * sound to the stored position. The pending pair is cleared afterwards in every case,
     * including denial and other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, TYPE_NOTIFICATION_SOUND);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, TYPE_ALARM_SOUND);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending permission after request is complete
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are checked: an EXPANDED status starts a new expansion, a SAVED one
     * reloads the saved file accepting up to one day of age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check the state of the saved playlist
            PlaylistStatus status = Radio13945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Load in background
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

    /**
     * configRetained marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only while a fetch is outstanding, and the description's scroll
     * offset is read from the live dialog only while it is showing; the remaining fields are saved
     * unconditionally, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed each start so a preference change made elsewhere takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The two flags keep a bind from being requested twice; the connection callback fills
        // audioService and performs the initial UI update.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

            // Must specifically bind to link local reference to service
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; each connection merges the cache files and
        // starts a new CacheSyncTask.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, so the playlist receiver kept
        // through onStop is not registered twice.
        if (audioReceiver == null) {
            // Define filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Define filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Define filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates from the current audioService reference, if one exists, before the connection
        // callback runs.
        updateNowPlaying();
    }

    /**
     * An expandable, loaded list is saved unless a save or an expansion is already running. Then
     * the services are unbound, the receivers are removed and cached views are dropped, so the
     * next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && playlist != null && !Radio13945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The task holds this activity and walks its playlist, so it is cancelled before the
        // services it reads are unbound.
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

        // Dropping these views forces lookups on the next start, and a null trackTitleView lets
        // updateNowPlaying write the title again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background alone; bodyColor still passes to
     * applyToolbarColor, where -1 selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches both ringtone result actions but takes no action for either.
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
     * LOADED and EXPANDED both take the manager's playlist from the static, reset repeat to OFF,
     * re-read shuffle from preferences, carry the service's position over and redraw; only LOADED
     * saves the list again, since the expansion request already asked for a save. NOT_LOADED falls
     * back to expanding from resources, and ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check for current track update
                boolean serviceUpdate = false;
                // Decided before the playlist field is replaced: the service is updated only when
                // it had no list or held the list this activity is about to swap out.
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if (sp == null || sp.matches(playlist)) {
                        serviceUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the manager through a static
                Playlist p = Radio13945_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save new list locally
                    savePlaylistToFile();

                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updateNowPlaying();

                    // Blink the time while paused
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            AudioService.PlaybackState ps = audioService.getState();
                            if (ps == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check for current track update
                boolean serviceUpdate = false;
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if (sp == null || sp.matches(playlist)) {
                        serviceUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the manager through a static
                Playlist p = Radio13945_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Manager stores last known status
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusName);
                    switch (loadStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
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
     * Every broadcast is dropped unless the service is playing this activity's list, so playback
     * of another list never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcast if current playlist is not being played
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or names no PlaybackState.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateName);

                switch (ps) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    // The title is blanked unless it currently shows the no_track message, which
                    // is kept.
                    case Stopped: {
                        resetPosition();

                        updatePlayButtons(false);

                        stopBlinking();

                        // Keep track message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateNowPlaying restarts the progressUpdater chain that stopped at the last
                    // pause.
                    case Playing: {
                        updateNowPlaying();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayButtons(false);

                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so per-item playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position 0 when the extra is missing.
                    int seekto = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekto);

                    setTimeText(TimeFormatter.format(seekto));
                } else {
                    int seekto = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekto));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped
                // blanks the title unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Keep track message
                    if (audioService != null) {
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs on a background thread over the playlist. A cached item marked complete whose file is
     * gone or whose caching is off becomes incomplete; one marked DOWNLOADED but not complete
     * becomes complete if its file exists, else resets to NONE. With the service bound it also
     * restarts queued downloads when auto-download is on, stops stale PLAYING or STREAMING states,
     * and marks the active item STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                boolean isDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, each item is compared with
                        // AudioItem.empty() instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }

                    // Sync complete and downloaded states on background thread
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;

                            final boolean active = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // A complete item whose file is gone, or whose cache is disabled,
                                // is marked incomplete. A complete item whose file is present is
                                // left as it is.
                                if (cacheItem.complete) {
                                    // Make sure item is still downloaded
                                    boolean isDownloaded = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // Make sure item is still downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (isDownloaded) {
                                            activity.audioCacheService.setComplete(path, true);
                                        } else {
                                            // Not there: reset to download
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Restart queued downloads, stop stale playing states
                                CacheItem.CacheState cs = cacheItem.state;
                                if (isDownloadEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    // Playing or streaming states are kept only for the active
                                    // item of the list the service is playing.
                                    if (!samePlaylist || !active) {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync complete and downloaded states on background thread
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                if (cacheItem.complete) {
                                    // Make sure item is still downloaded
                                    boolean isDownloaded = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // Make sure item is still downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (isDownloaded) {
                                            activity.audioCacheService.setComplete(path, true);
                                        } else {
                                            // Not there: reset to download
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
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

            // The boolean tells onPostExecute whether any cache state changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter is redrawn there, and only
            // when the pass finished uncancelled with changes.
            boolean changed = (Boolean) result;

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
}
