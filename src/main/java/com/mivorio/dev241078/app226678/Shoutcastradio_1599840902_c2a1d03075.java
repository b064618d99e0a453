/*
 * Runs a radio playlist screen that binds to AudioService for playback and AudioCacheService for
 * downloads, and mirrors their state in play and pause buttons, a time label, a title line and a
 * RecyclerView of tracks. The playlist is either built in place from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that answers through local
 * broadcasts handled by PlaylistManagerReceiver. Once the audio service connects, the screen and
 * the service share one Playlist object when both hold the same playlist, and isPlayingOurPlaylist
 * gates the playback UI updates. Row context actions set ringtones, share, download, cache or
 * fetch track info, and the ringtone path first passes through write-settings and storage
 * permission requests. Bindings and receivers are set up in onStart and removed in onStop, so they
 * follow the visible lifetime of the screen.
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

public class Shoutcastradio_1599840902_c2a1d03075 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares it; it is used only by isParentReachable to ask whether the
     * parent screen can be reached under the material theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Background pass that reconciles cache entries with this playlist; a new one is created on
     * each cache-service connection and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cache service taken from the binder; it stays null until cacheConnection connects, and while
     * it is null the download and delete context actions send intents to the service instead of
     * calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and the
     * field is nulled right after unregistering, so a non-null value means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background color from the toolbar swatch, painted behind the music controls bar.
     */
    private int toolbarColor;

    /**
     * Station whose name the share texts fall back to; -1 until onCreate picks StationNames'
     * default index.
     */
    int stationIndex = -1;
    /**
     * The trackInfo fields hold what dialog 2 displays; onSaveInstanceState stores them and
     * onCreate reads them back, so an open track info dialog keeps its content across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; onPrepareDialog reads it to start the task for
     * dialog 3, and a non-null saved value tells onCreate that a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri checked by isDifferentFromLastBad; a live stream with this uri gets empty info instead
     * of a new StreamInfoTask. Declared volatile, so a write made on one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether text is cleared while playback is stopped.
     */
    private String statusText;

    /**
     * A ringtone request waiting for a permission: the menu code 1, 2 or 3 and the track index,
     * with -1 meaning none. Both are set before any prompt and reset on denial, cancel or
     * completion, so a stale request is not replayed later.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    private static boolean autoPlayEnabled = true;

    /**
     * Tint for the control icons and labels; applyToolbarColors replaces it with the theme's text
     * color or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * binds again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called for audioConnection, so onStart and playTrackAt do not
     * bind twice before the connection arrives; it is cleared only in onStop.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioService audioService;
    private CacheConnection cacheRequest;
    private SeekBar seekBar;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * whichever of onServiceConnected and refreshList first sees both a playlist and a connected
     * service, and reset to -1 whether or not it played.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * On connection, takes the service from the binder, refreshes the now-playing UI, restarts the
     * blink for a paused track, then reconciles the playlists and runs any one-shot autoplay.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    // The binder carries a reference to the service; the steps below check
                    // audioService for null before using it.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            // A paused track on our playlist shows as a blinking time label, the
                            // same as a Paused broadcast would produce.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                    // Playlist reconciliation waits for both sides; if the list is still loading,
                    // refreshList does this work when PlaylistManagerReceiver delivers it.
                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // A service with no playlist, or an empty one, gets this screen's
                            // list. A service already holding the same playlist is kept as is, and
                            // this screen adopts the service's instance so the current index and
                            // state match what is playing. A service playing some other list is
                            // left alone.
                            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                // The service takes this screen's list with the same player type
                                // and autoplay setting used at the other hand-offs in this class.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Adopting the service's instance means cursor moves made here are
                                // seen by the service, and the other way round.
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // The adapter is pointed at the shared instance too, so rows draw
                                // the service's current index and state.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                            // Autoplay runs only when nothing would be interrupted: the service is
                            // stopped, or paused on another list. Example: launched with
                            // AutoPlayTrack 2 while the service is paused on this same list,
                            // nothing starts and the request is simply dropped.
                            if (pendingAutoPlayTrack >= 0) {
                                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                                    playTrackAt(pendingAutoPlayTrack);
                                }
                                // Cleared even when playback was skipped, so a reconnect does not
                                // replay the launch request; the return skips the play-first step.
                                pendingAutoPlayTrack = -1;
                                autoPlayFirst = false;
                                return;
                            }
                            if (autoPlayFirst) {
                                playTrackAt(0);
                                autoPlayFirst = false;
                            }
                        }
                    }
                }

                // Only the flag is reset; audioService keeps its last value until onDestroy clears
                // it.
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };
    /**
     * True when the track resources call for the playlist manager; chooses between loading through
     * the manager and building the list in place, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu is built or when the menu has no
     * refresh entry. showRefreshAction and hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu honors it once the item is found, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * On connection, switches the cache service to its shared data file and merges this screen's
     * own cache file into it before starting the sync, so the sync task starts only after both
     * calls have returned.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    cacheService.switchToFile("audio_cache.dat");
                    cacheService.loadAndMerge("Shoutcastradio_1599840902_c2a1d03075_cache.dat");
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Shoutcastradio_1599840902_c2a1d03075.this;
                    cacheSyncTask.execute();
                }

                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheRequest = null;
                }
            };
    /**
     * Each run flips timeCurrentView between visible and invisible. It is started while paused and
     * stopped by Playing, Preparing and Stopped broadcasts and in onDestroy, and after each stop
     * the label is forced visible so it does not stay hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        // labelVisible holds the visibility to apply on this tick and is then
                        // inverted, so successive ticks alternate.
                        if (labelVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        labelVisible = !labelVisible;
                    }
                }
            });
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, showTrackInfo sets it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * These flags decide which ringtone, notification, alarm and share entries the row context
     * menu offers; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share action, shown as an always-visible icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * These views are looked up lazily by setTimeText, setTrackTitle and updatePlayPauseButtons;
     * onStop nulls trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean labelVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service's position in the seek bar and the time label and reposts itself one
     * second later while the service is playing, so the loop ends by itself once playback pauses
     * or stops.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setTimeText(TimeFormatter.format(pos));
                            } else {
                                // A position of -1 still goes to the seek bar, but the label shows
                                // 0:00 instead of a formatted time.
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
                                // Without a seek bar the loop is carried on the time label's
                                // message queue instead.
                                timeCurrentView.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Refreshes the title, time label and play/pause buttons, but only while the service is
     * playing this screen's playlist; otherwise nothing changes. When the service is playing it
     * also starts the progressUpdater loop.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingOurPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is pulled from the service only when the view reference is unset,
                    // which playTrackAt and onStop arrange; between those, broadcasts keep the
                    // title current through setTrackTitle.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String title;
                    if (pos != -1) {
                        title = TimeFormatter.format(pos);
                    } else {
                        title = "0:00";
                    }
                    setTimeText(title);
                    // The loop is started here one second out and is rescheduled by
                    // progressUpdater itself.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else setTimeText("0:00");
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds our
     * playlist; every other case shows play. The stop button is left as it is.
     */
    private void updatePlayPauseButtons(boolean enableStop) {
        boolean playing = enableStop && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share line for an item: the title, then whichever of album, artist and year are
     * non-empty in parentheses, comma separated, plus the uri for remote items. Example: title
     * Song, no album, artist Band, year 1999 gives Song (Band, 1999). An item without a title uses
     * its uri alone, a null item gives an empty name, and the result is always formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";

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
                    trackName = title + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String sourcePath = item.uri;
                if (sourcePath != null && sourcePath.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Sets a ringtone from menu code 1, 2 or 3 once storage write permission is held. Without it,
     * the code doubles as the permission request code so onRequestPermissionsResult knows which
     * type to set; with it, the code is mapped to a RingtoneManager type and the parked request is
     * cleared at once.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the user is asked first; only the
            // positive button goes on to the system permission request, anything else drops the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840902_c2a1d03075.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 become ringtone, notification and alarm types; any other code sets
            // nothing but still clears the parked request.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old in
     * milliseconds the saved copy may be; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840902_c2a1d03075_playlist.json");
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a track to SetRingtoneService together with the playlist folder and a RingtoneManager
     * type. Each failed check ends in a long toast: external storage not mounted, no playlist, no
     * item at the index, a live stream, or a ringtone request on a device reporting no phone type.
     * type must be a type ringtoneTypeName accepts, since the error toasts call it.
     */
    private void setRingtoneFromMenu(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // live streams can't be used, and ringtones need a phone:
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isGsmOrNoPhone is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE, so only that case refuses a ringtone; notification and
                    // alarm sounds still go ahead.
                    if (!isGsmOrNoPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The item, its folder and the type travel as intent extras; the result comes
                    // back through SetRingtoneReceiver's broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts the service's play
     * action for trackIndex. Nothing is played when the adapter has no item at that index or the
     * service is not connected, although the cursor has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The list is set on the service before the play intent is sent, so the index in
                // the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // reset cached value so it will be recomputed:
                trackTitleView = null;

                // If the service is running but not bound, bind now so onServiceConnected
                // refreshes the UI when it arrives; when already bound, refresh at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(
                            intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Track info is offered only for an item that exists; a null item just gets
                    // the generic header.
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry also needs a phone type other than none, matching the
                    // check setRingtoneFromMenu makes later.
                    if (isGsmOrNoPhone()) {
                        menu.add(
                                1,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(
                            2,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(
                            3,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(
                            4,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }


    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The positive and negative buttons share one listener, which tells them apart by its
        // which argument; dismissing with back or an outside touch goes to the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is dropped
     * unless the service is playing this screen's playlist, so playback of another list does not
     * change these controls through this receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int playerType = 0;

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; the enum's valueOf throws on
                // null or on a name it does not know.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing refreshes the whole now-playing UI and stops any pause blink
                        // with the label left visible.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        // A new track is loading: its title comes from the service, the buttons
                        // show pause, and progress and time are reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // clear the track title unless it shows the "no track" text:
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0.
                int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String append = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is replaced by the no_track string.
                if (append != null && append.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // while stopped, drop the text unless "no track" is shown:
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    append = "";
                                }
                            }
                        }
                    }
                } else {
                    append = getString(R.string.no_track);
                }
                setTrackTitle(append);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else { if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // Errors replace the title line only when a message is present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
            }
        }
    }

    /**
     * Brings cache entries for this playlist in line with files on disk and with what the audio
     * service is doing, then redraws the list if anything changed. It runs off the UI thread,
     * reads the activity through the activity field, which must be set before execute, and checks
     * isCancelled between items so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599840902_c2a1d03075 activity;

        protected final Object doInBackground(Object[] handler) {
            boolean shouldUpdateList = false;

            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // autoVerify is the cache preference: with it off nothing is checked on disk,
                    // isVerified stays false, complete entries are marked incomplete and
                    // downloaded entries are reset to NONE.
                    boolean autoVerify = CachePrefs.isCacheEnabled();
                    boolean autoResume = CachePrefs.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // When the service holds another list, currentItem is the empty item, so
                        // no track here counts as current.
                        boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem currentItem;
                        if (servicePlaylist) {
                            currentItem = activity.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }
                        int count = activity.playlist.size();
                        for (int i = 0; (i < count) && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String path = item.uri;
                                boolean current = item.isSameAs(currentItem);
                                if (activity.cacheService.hasItem(path)) {
                                    final CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                    boolean isVerified = false;
                                    // A complete entry stays complete only if its file still
                                    // exists; an entry with no file name cannot be checked and
                                    // counts as missing.
                                    if (cacheItem.complete) {
                                        if (autoVerify) {
                                            if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                isVerified = file.exists();
                                            }
                                        }
                                        if (!isVerified) {
                                            activity.cacheService.setComplete(path, false);
                                            shouldUpdateList = true;
                                        }
                                    } else {
                                        // An entry whose download finished but was not marked
                                        // complete becomes complete when its file exists, and is
                                        // reset to NONE when it does not.
                                        boolean alreadyDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                        if (alreadyDownloaded) {
                                            if (autoVerify) {
                                                if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    isVerified = file.exists();
                                                }
                                            }
                                            if (isVerified) {
                                                activity.cacheService.setComplete(path, true);
                                            } else {
                                                activity.cacheService
                                                        .setState(path, CacheItem.CacheState.NONE);
                                            }
                                            shouldUpdateList = true;
                                        }
                                    }
                                    final CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, queued entries restart their download
                                    // if the item is downloadable and not a live stream.
                                    if (autoResume && state == CacheItem.CacheState.QUEUED) {
                                        boolean shouldDownload =
                                                item.isDownloadable() && !item.type.isLiveStream();
                                        if (shouldDownload) {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A playing or streaming mark left on a track that is not
                                        // the service's current one, or on any track while the
                                        // service holds another list, becomes STOPPED.
                                        if (!servicePlaylist || !current) {
                                            activity.cacheService
                                                    .setState(path, CacheItem.CacheState.STOPPED);
                                            shouldUpdateList = true;
                                        }
                                    }
                                }

                                // The current track's entry is rewritten from the live service:
                                // STREAMING or PLAYING while playing, PAUSED while paused; in any
                                // other state the loop moves on to the next item without a change.
                                if (servicePlaylist) {
                                    if (current) {
                                        AudioCacheService service;
                                        CacheItem.CacheState state;
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                service = activity.cacheService;
                                                state = CacheItem.CacheState.STREAMING;
                                            } else {
                                                service = activity.cacheService;
                                                state = CacheItem.CacheState.PLAYING;
                                            }
                                        } else if (activity.audioService.isPaused()) {
                                            service = activity.cacheService;
                                            state = CacheItem.CacheState.PAUSED;
                                        }
                                        else continue;
                                        service.setState(path, state);
                                        shouldUpdateList = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a connected audio service only the disk checks run, and playing
                        // or queued marks are left as they are.
                        int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String path = item.uri;
                                if (activity.cacheService.hasItem(path)) {
                                    final CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                    boolean isVerified = false;
                                    if (cacheItem.complete) {
                                        if (autoVerify) {
                                            if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                isVerified = file.exists();
                                            }
                                        }
                                        if (!isVerified) {
                                            activity.cacheService.setComplete(path, false);
                                            shouldUpdateList = true;
                                        }
                                    } else {
                                        final boolean alreadyDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                        if (alreadyDownloaded) {
                                            if (autoVerify) {
                                                if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    isVerified = file.exists();
                                                }
                                            }
                                            if (isVerified) {
                                                activity.cacheService.setComplete(path, true);
                                            } else {
                                                activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                            }
                                            shouldUpdateList = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed to a Boolean, which onPostExecute unboxes.
            return shouldUpdateList;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object handler) {
            Boolean shouldUpdateList = (Boolean) handler;
            if (!isCancelled() && shouldUpdateList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * list, is handed to the service and shown; a failed load falls back to expanding from
     * resources; an error while expanding stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service is fed the new list when it
                // has none or holds the same playlist. Example: the service is idle with no
                // playlist, so isPlaying is true and the loaded list is set on it.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat always starts OFF on load, while the shuffle order comes from
                // getPlaybackOrder.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays by the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops whether or not the manager returned a list.
                hideRefreshAction();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else { if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf throws on a STATUS that names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Leaves the service untouched when it holds neither the new list itself nor the same
        // playlist. Otherwise the current track is found again in the new list, first by item and
        // then by source. A track that cannot be found leaves the new list's index unchanged.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new list goes to the service as it is, with no index
            // or state copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 4 holds the service's current item, so 4
                    // is kept and set on the new list when valid there. Had the index been -1 and
                    // the current item sat at 6 in the new list, 6 would be used instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, even when both are the
                // same object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, restores the saved scroll position, and runs the one-shot autoplay once the
     * service is known. Without a recycler view it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_shoutcastradio_1599840902_c2a1d03075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A launch track takes priority over autoPlayFirst. Either one plays only when the
            // service is stopped, or paused on another list, and autoPlayFirst is cleared whenever
            // a service is present.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the saved shuffle order; with none stored it falls back to this playlist's order, then
     * the service's, then SEQUENTIAL. A stored name that matches no ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedOrder = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            // use previous order:
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row stored by saveListPosition in this activity's own preferences, or to row
     * 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Nothing is written while the layout manager is unset, and
     * commit writes synchronously.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Dispatches the control buttons and indicators by view id. Play, pause and stop go to the
     * service as start-service intents; previous and next reach the service only while it plays
     * this playlist, and otherwise just move this list's cursor and redraw.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no playlist.
                    intent.putExtra(
                            "com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE; any other order becomes SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // counts as OFF, so the first tap asks for ONE_TRACK.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        // set shuffle mode for our playlist and the service's playlist:
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
        }
        // The order is stored under PLAYLIST_MODE, so getPlaybackOrder returns it on the next
        // load; the toast appears only for a non-empty message, and the options menu passes null.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat through the service's setRepeatMode and on this playlist, stores it under
     * REPEAT_MODE, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Publishes this screen's list as the manager's current playlist before starting the save of
     * the JSON file; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840902_c2a1d03075_playlist.json");
        Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, reads the autoplay track
     * from the launch intent, then obtains the playlist: through the manager when expandable, or
     * built in place from resources. If the manager is already loading or expanding, it only
     * restores flags and progress and waits for the broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840902_c2a1d03075_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the inflated layout instead of the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(
                    R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as track info being active, which changes the load
            // age below.
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack =
                    intent.getIntExtra(
                            "AutoPlayTrack",
                            -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        autoPlayFirst = false;

        if (!Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840902_c2a1d03075_track_types, R.array.Shoutcastradio_1599840902_c2a1d03075_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved list if it is at most a day old, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms; while track info is showing or being fetched, 0 is passed
                // instead.
                loadPlaylist(
                        !showingTrackInfo && !trackInfoActive
                                ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with
                // automatic expansion, the saved shuffle order, repeat OFF and the class name as
                // id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840902_c2a1d03075/radio_playlist_55";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Shoutcastradio_1599840902_c2a1d03075_track_files,
                        R.array.Shoutcastradio_1599840902_c2a1d03075_track_titles,
                        R.array.Shoutcastradio_1599840902_c2a1d03075_track_descriptions,
                        R.array.Shoutcastradio_1599840902_c2a1d03075_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840902_c2a1d03075_track_types, R.array.Shoutcastradio_1599840902_c2a1d03075_track_files);
            }
            if (Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into its layout slot here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
                lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colors from the theme.
        applyToolbarColors(-1);

    }

    /**
     * Picks the tint for control icons and labels: -1 takes the text color of the toolbar theme,
     * any other value is used as given. The accent comes from the theme with the tint as fallback,
     * and stays equal to the tint when the theme attribute is missing.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarBackgroundColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @SuppressWarnings("NullableProblems")
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarSwatch) {
        // -1 means no background color, so the controls bar keeps its own while the icons still
        // get the swatch.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarSwatch);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable, loaded playlist that has not been saved yet, cancels the cache sync,
     * unbinds and unregisters the receivers. Cached views are dropped so they are looked up again
     * after restart, and bindPending is cleared so onStart binds again.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (playlist != null && !Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread, and the sync loop stops at its next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any track info fetch, drops the service reference, stops the blink, and unregisters
     * the playlist receiver if onStop kept it because the list was still loading.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        blinkTask.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless it is bound or a bind is under way, binds the cache service,
     * and registers the receivers that onStop removed. The cache binding is made on each start,
     * and its connection then merges the cache files and starts a new sync pass.
     */
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");

            iFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
            updateNowPlayingUi();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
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

        // The refresh item is kept only while it may be needed; a progress request made before the
        // menu existed is carried out now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
                return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
                return result;
    }

    /**
     * Handles options-menu actions. Shuffle entries report not consumed, so the superclass also
     * sees them; repeat entries are consumed only when a playlist exists; anything unknown goes to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = null;
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.refresh:
                    // The scroll position is saved before expanding, so refreshList can restore it
                    // when the expanded list arrives.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    consumed = true;

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else consumed = false;
                break;
            case R.id.share:
                String message = "";
                // While the service has a track, the text is its now-playing text, unless that is
                // the no_track string, plus the current item's uri when remote; otherwise this
                // playlist's current item is used. An empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = "";

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }

                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent1);

                consumed = true;

                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays and to save it
     * afterwards. A list built from the same expander settings as onCreate's is first published as
     * the manager's current playlist, and refresh progress shows until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840902_c2a1d03075/radio_playlist_55";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840902_c2a1d03075_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840902_c2a1d03075_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840902_c2a1d03075_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840902_c2a1d03075_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599840902_c2a1d03075_playlist.json");
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Named preferences file holding the shuffle and repeat choices; it is separate from the
     * activity's own getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * are empty, so receiving them changes nothing on screen.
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
     * One Toast is reused, so quick repeated taps replace its text instead of queueing a new toast
     * each time.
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
     * Carries out a row context action: the item id is the track index and the group id the
     * action, as set by onCreateItemContextMenu. An id of -1 or an unknown group goes to the
     * superclass. Example: group 2 with id 5 asks for the notification sound from track 5, through
     * the write-settings screen first when that access is missing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                                 if (ringtoneAllowed) {
                    // Write access to system settings is checked first; without it the request is
                    // parked and the settings screen offered, and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(
                                1,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                1,
                                trackIndex);
                    }
                }
                break;
            case 2:
                           if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(
                                2,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                2,
                                trackIndex);
                    }
                }
                break;
            case 3:
                           if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(
                                3,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                3,
                                trackIndex);
                    }
                    break;
                }
                break;
            case 4:
                        if (shareAllowed) {
                    String message = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The station-name fallback applies only if the built text is empty.
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Starts a download for downloadable, non-live items: directly on the bound cache
            // service, or through an intent that brings the cache service up when it is not bound,
            // with autoplay off.
            case 12:
                                if (playlist != null) {
                    final AudioItem item2 =
                            playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent =
                                    new Intent(
                                            "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    item2.uri);
                            intent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            } else {
                                cacheService.startDownload(item2.uri);
                            }
                        }
                    }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                          if (playlist != null && cacheService != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or by an intent when it is not
            // bound.
            case 19:
                                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (cacheService == null) {
                            intent =
                                    new Intent(
                                            "com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                            } else {
                                cacheService.deleteCache(item2.uri);
                            }
                        }
                    }
                break;
            // Restarts a track from the beginning. For the service's current track of this
            // playlist the service position is reset and the cache progress zeroed; for other
            // tracks only the cache progress is zeroed, and only while the cache service is bound.
            // The list is redrawn whenever something changed.
            case 18:
                          boolean refresh = false;
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads a track and plays it when the download is done. A play intent for this
            // track and playlist, carrying a pending load intent for the manager, is wrapped in a
            // PendingIntent with its own request code from RequestCodes.next, so separate requests
            // are kept apart instead of matching one PendingIntent.
            case 11:
                       if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = item2.title;

                        Intent playIntent =
                                new Intent(
                                        "com.mivorio.dev241078.app226678.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599840902_c2a1d03075_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        item2.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                                    } else {
                                        intent =
                                                new Intent(
                                                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                                item2.uri);
                                        intent.putExtra(
                                                "com.mivorio.dev241078.app226678.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    break;
                case 14:
                case 15:
                    // Both groups simply play the row, like a tap on it.
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                                // Pause and stop act only when the row is the service's current
                                // track of this playlist; other rows are ignored.
                                if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                     if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 6:
                    // The item is parked in pendingTrackInfoItem and progress dialog 3 shown;
                    // onPrepareDialog then starts the fetch that ends in showTrackInfo.
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Expands the refresh item when the menu already has it; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean invalidate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            invalidate = false;
        }
        startProgressWhenReady = invalidate;
    }

    /**
     * Collapses the refresh item if present and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause so restoreListPosition finds it later.
        saveListPosition();
        retainingInstance = false;
            }

    /**
     * Creates the managed dialogs: 2 shows the inflated track info view, 3 is an indeterminate
     * progress dialog shown while info is fetched. Dismissing dialog 2 clears showingTrackInfo;
     * cancelling dialog 3 stops the fetch.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // creates a new dialog and starts a new fetch.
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

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the track info view, hiding the
     * heading, rule and text of each empty section; for 3 it starts the fetch that suits the
     * pending item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set, as showTrackInfo does before
                // showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream's info unless their uri matches the last bad
                    // one, which shows the dialog with empty info at once.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener streamListener =
                                    new Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoCallback listener =
                                new Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoCallback(this, item);

                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set: folder stations and uri a.mp3 open stations/a.mp3. If
                        // opening fails, ShowTrackInfoRunnable is posted on the handler instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName;
                                fileName = item.uri;
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                                    new Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched by uri in a RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a runnable reporting that info could not be fetched is
                    // posted.
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1599840902_c2a1d03075$UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null url; true for any other url not equal to lastBadHtml, including while
     * lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840902_c2a1d03075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

                    /**
                     * Writing system settings needs explicit user approval only from API 23, M,
                     * on; below that this returns true.
                     */
                    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Parks the request and offers the write-settings screen for this package; its result comes
     * back with request code 50 in onActivityResult. Declining or cancelling drops the parked
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });

    }

    /**
     * For request code 50, resumes a parked ringtone request if write access is now granted, which
     * then goes on to the storage permission check; otherwise the request is dropped. The
     * superclass gets every result afterwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestStorageAndSetRingtone(
                                pendingRequestType, pendingRequestTrack);
                    }

                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;

                }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

        /**
         * Request codes 1, 2 and 3 are the ringtone menu codes passed by
         * requestStorageAndSetRingtone; a grant sets that type from the parked track. An empty
         * grantResults, as after an interrupted request, counts as denial. The parked request is
         * cleared after every result, including codes handed to the superclass.
         */
        public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(
                            pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(
                            pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(
                            pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Takes RingtoneManager types, not the menu codes, and throws IllegalArgumentException for any
     * other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE; false only for a device reporting no phone radio.
     */
    private boolean isGsmOrNoPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The service's list counts as ours when it has the same playlist id, not only when it is the
     * same object, so a reloaded copy of the playlist still matches.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is kept in statusText even when the view is absent, so it survives recreation and
     * later comparisons with no_track still work.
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

    private void setTimeText(String elapsedTime) {
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage is refused.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Finishes a track info fetch: clears the task, then on the UI thread closes progress dialog
     * 3, fills the fields dialog 2 reads and shows it. Info other than the empty instance,
     * compared by reference, adds the song title and a status block of listener counts and
     * bitrate; otherwise only the item title shows. Artist, album and year are always cleared and
     * the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The song title goes under the item title with a blank line between,
                        // using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        String status = (info.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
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
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

}
