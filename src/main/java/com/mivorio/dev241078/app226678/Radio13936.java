/*
 * Shows a radio station list and drives its playback through a bound AudioService, while keeping
 * each row's download state in step with a bound AudioCacheService. onCreate either builds the
 * list from resource arrays or asks Radio13936_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then stores the result in the playlist field and passes it to the
 * service through updateServicePlaylist. onStart binds both services and registers local-broadcast
 * receivers, and onStop unbinds and unregisters them. Playback commands reach the service as
 * intents given to startService, and AudioServiceReceiver turns its broadcasts into button, title
 * and timer changes. Ringtone-type requests pass through write-settings and storage permission
 * checks, with the pending choice held in permissionRequestCode and permissionTrackId.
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

public class Radio13936 extends MivorioActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart through broadcastManager only when null, then unregistered and nulled
     * in onStop, so each start registers a fresh receiver. playlistReceiver is the exception:
     * onStop keeps it while no list has arrived, and onDestroy then releases it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created each time the cache service connects and cancelled in onStop, so its loop stops
     * checking rows once the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the track-info dialog's scroll view. showTrackInfo resets it to 0 for a
     * new dialog, onSaveInstanceState captures it while the dialog shows, and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by showTrackInfo and carried through recreation in the
     * saved-state bundle. onPrepareDialog shows the row for each one only when it is non-empty,
     * and falls back to track_has_no_title for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable, so a non-null
     * value after recreation tells onCreate a fetch was under way. showTrackInfo, a failed asset
     * open and cancelling the progress dialog clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel handler and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isStatusChanged compares against to decide whether a stream fetch is skipped; kept
     * across recreation. volatile makes a write on any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a list that the manager loads or expands. It picks the
     * manager path over the local build in onCreate, lets onStop save the list, and lets onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and a service are present, track 0 is started and
     * the flag is cleared, in the same way as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Holds a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. When false, onCreateOptionsMenu removes the
     * entry and refreshMenuItem stays null, so the show and hide calls only touch
     * progressWhenReady.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be up. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the rows only when it is set. A restored true value makes onCreate
     * load the list with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * List this screen shows. The manager's load and expand broadcasts replace it. The player
     * connection swaps it for the service's own object when both carry the same id, so index and
     * state changes made by the service show here.
     */
    private Playlist playlist;
    private CacheConnection cacheTask;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * View fields are looked up lazily with findViewById and cached. onStop clears trackTitleView
     * and seekBar, so their next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * Index handed to StationNames for the app name used as fallback share text; -1 until onCreate
     * takes StationNames.getDefaultIndex.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request. permissionRequestCode holds the type code 1, 2 or 3 (ringtone,
     * notification, alarm), which is also the context-menu group id and the permission request
     * code; permissionTrackId holds the playlist index. Both are -1 when nothing is pending. A
     * refusal, a cancel, a permission result or a completed set resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackId = -1;
    /**
     * Colors applied to the playback controls. onToolbarSwatchReady stores the swatch as the
     * control background, and applyToolbarColors overwrites toolbarColor and toolbarAccentColor
     * from the theme or from the given text color.
     */
    private int toolbarSwatch;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It survives recreation
     * and is compared with the no_track string when playback stops, so a stopped player clears
     * only a real title.
     */
    private String statusText;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which stops a second bind while one is in
     * progress, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Set by the cache connection callbacks and cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Gate the context-menu entries for ringtone, notification, alarm and share, and
     * onContextItemSelected checks the same flag again before acting. shareMenuVisible decides
     * whether the share action appears in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flip-flop that blinkTask reads and inverts to alternate the time view between visible and
     * invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo posts its work through it, so it can be called from any thread.
     */
    private final android.os.Handler uiHandler = new android.os.Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, or -1. It is used once. Whichever of
     * refreshPlaylistView and the player connection first sees both a playlist and a service plays
     * it, if the service is stopped or paused on another list, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service from the binder and marks the connection live before any UI update
            // reads either field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Does nothing unless the service already holds a list with this one's id.
            updatePlaybackUi();

            // A session on this list that is already paused gets its blinking time display back,
            // since this screen was not listening when the Paused broadcast that starts blinking
            // went out.
            if (audioService != null && isCurrentTrackPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // With both present, this decides whose list wins. A service with no tracks takes this
            // one. A service on a list with the same id keeps its object, and this screen and its
            // adapter adopt it. A service on another list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // Service has no (or an empty) playlist, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Adopting the service's object means the current index and playback state the
                    // service maintains appear in this screen's rows.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    // Example: with the service paused on another station list, an autoPlayTrack
                    // of 2 plays row 2 of this list; if it is paused on this list, it stays paused
                    // and the request is dropped.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value, so code that checks it
            // for null still sees a service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The order matters: the service first switches to the shared cache file, then merges
            // this screen's own file into it, so the sync task started next checks the merged
            // entries.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio13936_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13936.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Toggles the time view each time BlinkTimer runs it, so a paused track shows a blinking time.
     * It can stop while the view is hidden, so the broadcast handlers that stop it also set the
     * view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkState)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /** Callback used to update seek bar position during playback */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Shows the service position and reposts itself one second later only while the
            // service is playing, so the loop ends by itself when playback stops. A position of -1
            // means there is none yet: the time reads 0:00 and the seek bar is given -1.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    // Requeue self
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    // Requeue self
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Show the track info dialog for an audio item
     *
     * @param item
     *        - {@link AudioItem} whose info we want to show
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clears the fetch state, then builds the dialog text on the main thread through
        // uiHandler. Artist, album and year are left empty on this path, so only the title,
        // trackInfoShoutcast and description rows can show.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Discards the fetch's progress dialog rather than only dismissing it, so the
                    // next request gets a fresh one.
                    removeDialog(3);
                    String additionalInfo = "";
                    // Compared by reference: only the exact object returned by empty() counts
                    // as no info.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Example: item title "Station A" and song title "Song B" give "Station
                        // A", two line separators, then "Song B". An empty song title leaves
                        // "Station A" alone.
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + sep + sep + info.getSongTitle() : item.title;

                        // Status (online for any non-zero status), current and unique listeners,
                        // peak, maximum and bitrate, one per line, each formatted by its own
                        // string resource.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        additionalInfo = sb.toString();

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = additionalInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the rows with the new texts.
                    showingTrackInfo = true;
                    showDialog(2);

                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share sentence for an item. The title comes first, then album, artist and year in
     * that order inside parentheses, joined by ", " and skipping empty parts; a remote item then
     * adds a space and its uri. Example: title "News", artist "Ann", year "1999" and no album give
     * "News (Ann, 1999)". With no title only the uri is used, remote or not. The result is wrapped
     * in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningTo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                listeningTo = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningTo += " (";
                    if(hasAlbum)
                    {
                        listeningTo += album;
                        if(hasArtist)
                            listeningTo += ", " + artist;
                        if(hasYear)
                            listeningTo += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        listeningTo += artist;
                        if(hasYear)
                            listeningTo += ", " + year;
                    }
                    else if(hasYear)
                    {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if(item.isRemote())
                {
                    if(listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            }
            else
            {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Records the request first so the dialog and permission callbacks can finish it later.
     * Without storage write permission, it shows a rationale dialog when the system says one is
     * due, or otherwise asks directly with the ringtone type as request code;
     * onRequestPermissionsResult then completes it. With the permission, it maps the type to a
     * RingtoneManager constant and sets it at once.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int trackId)
    {
        permissionRequestCode = ringtoneType;
        permissionTrackId = trackId;
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The same listener serves both buttons. Only the positive one
                                // keeps the pending fields, because onRequestPermissionsResult
                                // still needs permissionTrackId. Any other button drops the
                                // request.
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio13936.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackId = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Codes other than 1, 2 and 3 set nothing but still clear the pending request.
        switch(ringtoneType)
        {
            case 1:
                setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackId = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list, passing the maximum age in
     * milliseconds: 86,400,000 for 24 hours, or 0 from onCreate while the track dialog is being
     * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent load = new Intent("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.action.LOAD", null, this,
                Radio13936_PlaylistManager.class);
        load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13936_playlist.json");
        load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The activity's list and the service's list can be different objects, so the mode is set on
     * both. Its name is stored under PLAYLIST_MODE, which getPlayMode reads first, and commit
     * writes it before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument. Back or
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String
            message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Despite its name, skipViewChecking acts as "the service is playing". Pause shows and play
     * hides only when it is true and the service holds this list; otherwise play shows. When both
     * buttons exist, exactly one is visible afterwards. A button missing from the layout is looked
     * up again on the next call.
     */
    private void updatePlayPauseButtons(boolean skipViewChecking)
    {
        boolean isPlaying = skipViewChecking && isCurrentTrackPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a name. Otherwise it checks for the file at the path the
     * service resolves for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between starting a stream fetch and opening the dialog with empty info. Example: a null
     * lastBadHtml with any uri gives true.
     */
    private boolean isStatusChanged(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Records the request, then asks the user to open the system screen for modifying settings.
     * The positive button launches it for result with request code 50. onActivityResult rechecks
     * the permission and, if it was granted, continues with checkPermissionAndSetRingtone. Any
     * other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackId)
    {
        permissionRequestCode = ringtoneType;
        permissionTrackId = trackId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackId = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is bound and a playlist exists. When the service already
        // holds a playlist, the new list is handed over only if the service's list matches the
        // field playlist or has the id of newPlaylist. Otherwise the method returns early and the
        // service keeps its own list. Callers in this file assign the field before calling, so
        // there the field and the argument are the same object.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (audioServicePlaylist != newPlaylist)
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Prefers the index the service's list already holds while it still points at
                    // the item being played. Otherwise the playing item is looked up in the new
                    // list, first by identity and then by uri. Example: the playing station was at
                    // index 2 and is at 4 after a reload, so index 2 no longer matches and indexOf
                    // returns 4.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1)
                            {
                                // Fall back to matching by URI
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Carries the live playback state onto the new list. When the service had no list,
                // this step is skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means take the toolbar theme's text color, and toolbarColor is left
     * unchanged if the theme attribute is missing; any other value is used as given. The accent
     * equals toolbarColor unless the theme supplies one through getAccentColor. SRC_IN tinting
     * keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int basicColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = basicColor;
            }
        }
        else
        {
            toolbarColor = textColor;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarColor);
        }
        title = (TextView)findViewById(R.id.time_current);
        if (title != null)
        {
            title.setTextColor(toolbarColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set selected track as ringtone
     *
     * @param index
     *        Index of selected track
     * @param ringtoneType
     *        Ringtone type to set
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checks run in order: storage is mounted, a list exists, the index is valid and has an
        // item, the item is not a live stream, and telephony exists when the type is a ringtone.
        // Each failure ends with a long toast. The work then passes to SetRingtoneService with the
        // item, the list's folder and the type, and its answer comes back as broadcasts to
        // SetRingtoneReceiver.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast
                    .LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use; nothing happens while the layout has none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Play a track at a specified position
     *
     * @param pos
     *        The position of the item to play
     */
    private void playTrackAt(int pos)
    {
        // Moves the list's current index first, since the service is given the same object and
        // starts from it. The item is fetched through the adapter, so with no adapter or no
        // service nothing plays, although the index has moved. The play intent carries the index.
        // If no connection exists yet, the activity also binds with it, and onServiceConnected
        // refreshes the UI.
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", pos);
            startService(play);

            // Clearing the cached title view makes updatePlaybackUi fetch and show the service's
            // now-playing text, which it only does while this field is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the layout has no title view, so the saved state and the
        // Stopped check still see the latest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private String getSetTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException, so callers pass only the three constants.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase()+"_event";
    }

    private void expandPlaylist()
    {
        // Parks a list in the manager built from the asset path with automatic expansion, the
        // saved shuffle mode, repeat off and the class name as id. It then starts EXPAND with the
        // resource array ids to fill it and a request to save the result. The id matches the one
        // onCreate uses, so lists from either path count as the same list. The answer is a
        // PLAYLIST_EXPANDED or ERROR broadcast, and progress shows until then.
        Intent expand = new Intent("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13936_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Radio13936/radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio13936_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13936_track_files);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13936_track_titles);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13936_track_descriptions);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13936_track_types);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13936_playlist.json");
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();

    }

    /**
     * Refreshes the list after the playlist was loaded or expanded
     */
    private void refreshPlaylistView()
    {
        // Needs the recyclerView from onCreate. The first call creates the adapter and later calls
        // swap the list into it. The saved scroll position is then restored, and any pending
        // autoplay runs under the player connection's rule. Here autoPlayPending also starts track
        // 0 only when the service is stopped, or paused on another list.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13936));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPrefs()
    {
        // Preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the activity's own
        // preferences that store the list position.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode for this playlist.
     *
     * @return {@link Playlist.ShuffleMode} for this playlist.
     */
    private Playlist.ShuffleMode getPlayMode()
    {
        // A saved name wins, and Playlist.ShuffleMode.valueOf throws IllegalArgumentException if
        // it names no constant. Without a saved name, the list's mode is used, then the service's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity class; with nothing saved, the list
        // starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list or a
     * row taller than the screen), together with the list's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this is true whenever the service holds a playlist with this one's id,
     * whether playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime check for modifying system settings, so the
        // permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // Telephony is assumed when no TelephonyManager is returned. Otherwise only
        // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means there is none.
        boolean telephonyAvailable = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            telephonyAvailable = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyAvailable;
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view to show progress. Before the menu exists, the
        // request is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Clears the remembered request even when no menu item exists, so a menu built later does
        // not show stale progress.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this list. With a track, the title is fetched only
        // while no title view is cached, the time shows 0:00 for a position of -1, and
        // progressUpdater is queued one second out while playing. Without a track the time resets
        // to 0:00. The buttons then follow isPlaying.
        if (audioService != null && isCurrentTrackPlaying())
        {
            if (audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int seekPosition = audioService.getPosition();
                String timeText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // Hands the list object to the manager through its static setter before starting SAVE with
        // the file name, so the request has this list to write.
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.action.SAVE", null, this,
                Radio13936_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13936_playlist.json");
        Radio13936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0)
        {
            return;
        }
        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id the row position, and
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only with
        // telephony), 2 notification, 3 alarm and 4 share. A row whose item is null gets a generic
        // header, but the other entries are still added.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio13936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsPermission. The user can return without
        // granting, so the permission is checked again; with it, the stored request continues into
        // the storage check. super still receives every result.
        switch (requestCode)
        {
            case 50:
                if (!canWriteSettings())
                {
                    permissionRequestCode = -1;
                    permissionTrackId = -1;
                }
                else
                {
                    if (permissionRequestCode != -1 && permissionTrackId != -1)
                    {
                        checkPermissionAndSetRingtone(permissionRequestCode, permissionTrackId);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Puts this list back into the service and plays from its current index (0 with no
            // list), so pressing play also takes the service over from another screen's list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service whichever list it holds.
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list, the service moves playback. Otherwise only the local
            // selection moves and the rows redraw, without playing anything. Next follows the same
            // rule.
            if (isCurrentTrackPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentTrackPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles against the saved mode, so the toast says on or off to match the new state.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing list counts as OFF.
            // Example: from ONE_TRACK a press sets ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu. -1 and unknown groups go
        // to super, and every handled group returns true.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Ringtone, notification and alarm first need permission to modify system
                    // settings, then storage write permission, with the type carried as 1, 2 or 3.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Storing the item before showDialog lets onPrepareDialog start the
                            // fetch for it.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent share = null;
                        if (this.playlist != null)
                        {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null)
                            {
                                // Same share sentence as the options-menu path, with the app name
                                // from StationNames as fallback for an empty one.
                                String description = buildListeningText(item2);
                                if (description.length() == 0)
                                {
                                    String appName = StationNames.getName(this, themeColor);
                                    description = getString(R.string.listening_to, appName);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only to the row the service is currently playing from
                    // this list; other rows are ignored.
                    if (audioService != null && playlist != null && isCurrentTrackPlaying() && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && isCurrentTrackPlaying() && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        // Restarting the row the service is playing resets the service position
                        // and zeroes the cached progress for its uri. For any other row only the
                        // cached progress is zeroed, which needs the cache service. The rows
                        // redraw only when something changed.
                        boolean restarted = false;
                        if (isCurrentTrackPlaying() && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Live streams and items that are not downloadable are skipped.
                            // Without a bound cache service, the download is requested by an
                            // intent, which also starts that service; otherwise the service is
                            // asked directly.
                            if (cacheService == null)
                            {
                                Intent download = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(download);
                            }
                            else
                            {
                                cacheService.startDownload(item2.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            // Delete follows the download pattern: an intent when the cache
                            // service is unbound, a direct call otherwise.
                            if (cacheService == null)
                            {
                                Intent delete = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                startService(delete);
                            }
                            else
                            {
                                cacheService.deleteCache(item2.uri);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Download, then play. A play intent for AudioService carries the row
                            // index, list id, the manager's action prefix, the title and a pending
                            // load intent for the saved list. It is wrapped in a PendingIntent and
                            // handed to the cache service with autoplay set. Request codes come
                            // from RequestCodes.next() because PendingIntents with equal intents
                            // and codes are treated as one and keep the first one's extras.
                            int requestCode = RequestCodes.next();
                            Playlist plist = playlist;
                            String title = item2.title;
                            Intent play = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this,
                                    AudioService.class);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (plist != null)
                            {
                                play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", plist.id);
                            }
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio13936_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                play.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio13936_PlaylistManager.createLoadIntent(this,
                                    "Radio13936_playlist.json");
                            PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, play, 0);
                            if (pendingPlay != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item2.uri, false, true, pendingPlay);
                                }
                                else
                                {
                                    Intent download = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The steps run in order: the controls are inflated and wired, the list view is set up,
        // saved state is restored, the autoplay extra is read, the list is loaded or built, then
        // the ad, rotation and toolbar colors follow. refreshPlaylistView needs recyclerView, so
        // the view setup must come before the list is built.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13936_activity_title);

        ViewStub mc = (ViewStub)findViewById(R.id.music_controls);
        if (mc != null)
        {
            // With setInflatedId(NO_ID) the inflated root keeps the id from radio_controls; a null
            // result hides the stub.
            mc.setLayoutResource(R.layout.radio_controls);
            mc.setInflatedId(View.NO_ID);
            View inflate = mc.inflate();
            if (inflate == null)
            {
                mc.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never change the view's own size, which lets RecyclerView skip relaying
        // out itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean restoreShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore activity state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was running when the state was saved, and it counts
            // like a shown dialog when the max age is picked below.
            restoreShowingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no manager at work, expandable lists are loaded through the manager, and a
        // PLAYLIST_NOT_LOADED answer leads to expandPlaylist. Fixed lists are built here from the
        // resource arrays.
        if (!Radio13936_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13936_track_types,
                    R.array.Radio13936_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with no dialog shown or pending, 1000 × 60 × 60 × 24 gives 86,400,000
                // ms; a shown or pending dialog gives 0.
                long maxAge = showingTrackInfo || restoreShowingTrackInfo ? 0 : 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Load from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Radio13936/radio_playlist_0";
                builder = builder.fromResources(this, R.array.Radio13936_track_files, R.array.Radio13936_track_titles,
                        R.array.Radio13936_track_descriptions, R.array.Radio13936_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // When the manager is already busy, its broadcast will deliver the list. A fresh start
            // works out expandability here, and a recreated activity keeps the restored flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13936_track_types, R.array.Radio13936_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio13936_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Lets the user adjust media volume from this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        // Display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady supplies a text color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 keeps its inflated content in trackInfoView. Its OK button and cancel both
            // clear showingTrackInfo, so onPrepareDialog and the saved state stop treating it as
            // open.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it aborts the fetch and
                // removes the dialog only when a task exists; with none, the dialog just closes.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is forced into the toolbar with an icon; otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only while needRefreshAction holds, and a remembered progress
        // request is replayed once the item is found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    @Override
    public void onDestroy()
    {
        // Cancels the info fetch, stops the blink timer and unregisters the playlist receiver that
        // onStop keeps while no list has arrived.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean resetRequired = false;
        switch (item.getItemId())
        {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                resetRequired = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView puts the
                // list back where it was.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                resetRequired = true;
                break;
            case R.id.share:
                String description_final = "";
                // The service's now-playing text is preferred unless it is the no_track text, with
                // a remote item's uri appended. Otherwise the list's current item goes through
                // buildListeningText, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String description_middle = audioService.getNowPlayingText();
                    if(description_middle != null && description_middle.length() > 0 && !description_middle.equals(getString(R.string.no_track)))
                        description_final = getString(R.string.listening_to, description_middle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        String url_string = item2.uri;
                        if (description_final.length() > 0)
                            description_final += " ";
                        description_final += url_string;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    description_final = buildListeningText(item2);
                }
                if (description_final.length() == 0)
                {
                    String appName = StationNames.getName(this, themeColor);
                    description_final = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description_final);
                startActivity(share);
                resetRequired = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave resetRequired false, so after setting the mode the
                // item is also passed to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                resetRequired = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only with a list present; without one, the item goes to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    resetRequired = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resetRequired = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resetRequired = true;
                }
                break;
            default:
                break;
        }
        if (resetRequired)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position each time the screen is paused.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
                // Dialog 3 starts the fetch that suits the item. A live stream is fetched only
                // when isStatusChanged allows it; otherwise the info dialog opens at once with
                // empty info. Other items use AssetInfoTask for assets and RemoteInfoTask for
                // everything else. With no pending item, an UnableToGetTrackInfoRunnable is posted
                // instead.
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isStatusChanged(item.uri))
                        {
                            pendingTrackItem = item;
                            StreamInfoTask.ResultListener callback = new Radio13936$ShowTrackInfoResultListener(this, item);
                            StreamInfoTask asyncTask = new StreamInfoTask(callback);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio13936$ShowTrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask asyncTask = new AssetInfoTask(callback);
                            trackInfoTask = asyncTask;
                            try
                            {
                                // Construct local path for file
                                String fileName = item.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String directory = playlist != null ? playlist.folder : null;
                                if (directory != null && !"".equals(directory))
                                {
                                    fileName = directory+"/"+fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                asyncTask.execute(afd);
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // ShowTrackInfoRunnable for the item is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Radio13936$ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask asyncTask = new RemoteInfoTask(callback);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Radio13936$UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            case 2:
                // Rows are filled only while showingTrackInfo holds.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title falls back to track_has_no_title.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }
                        // Artist, album, year, trackInfoShoutcast and description follow one rule:
                        // heading, divider and text show together for non-empty text and are all
                        // gone otherwise.
                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the text
                                    // height is known and the saved offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types passed with the permission request. A grant
        // sets the stored row; a denial, or an empty result array as after an interrupted request,
        // sets nothing. The pending fields are cleared for every code, including those passed to
        // super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a manager-backed list reacts. The ad refreshes, an EXPANDED status expands again
        // and a SAVED status reloads with a 24-hour max age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio13936_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys mirror those onCreate reads. The scroll offset is taken from the live dialog
        // only while it shows; otherwise the last stored value is saved.
        super.onSaveInstanceState(outState);
        // Save activity state
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService if needed
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent binding = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            binding.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(binding, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start with LocalBroadcastManager, so only
        // broadcasts from this process arrive. All are unregistered in onStop, except the playlist
        // receiver while the playlist is still loading.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once if audioService still holds a service from an earlier
        // start; a new binding repeats this from onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped before a playlist is set or while the manager is saving or expanding.
        if (playlistExpandable && playlist != null && !Radio13936_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stops the cache sync before the services are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the next updatePlaybackUi re-read the title and the next Stopped
        // broadcast look up the seek bar again. Any refresh progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor)
    {
        // A swatch of -1 leaves the control background alone. The text color goes to
        // applyToolbarColors, where -1 means the theme's color.
        if (toolbarSwatch != -1)
        {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Layout holding the recycler, the controls stub and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver used to get broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver used to get broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean autoPlayStarted = false;
            if ("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. It is true when the service has no
                // playlist, or one with the old list's id.
                autoPlayStarted = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A load replaces the list with the manager's current one, forces repeat OFF and
                // the saved shuffle mode, and passes it to the service. The rows then redraw and
                // the list is saved back. When autoPlayStarted held, the list is also set on the
                // service directly, even where updateServicePlaylist returned early. The controls
                // and blink timer are then brought in line. A null list from the manager changes
                // nothing.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Radio13936_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (autoPlayStarted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentTrackPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without saving, since expandPlaylist already asked the
                // manager to save after expanding; progress is hidden even when no list came back.
                autoPlayStarted = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Radio13936_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (autoPlayStarted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Purposely empty, nothing to do here
            }
            else if ("com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus, and valueOf throws for a name
                // that matches none. Only ERROR_EXPANDING is acted on, by hiding the progress.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Receiver used to get broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver used to get broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback started from
            // another screen leaves these controls alone.
            if (!isCurrentTrackPlaying())
            {
                return;
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a steady 0:00 time.
                    case Preparing:
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi starts the position updater for the playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows play and stops the
                        // blinking. It blanks the title unless the title already reads no_track.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the time blinking.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw, so each shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                int newSeekPosition;
                if (seekBar != null)
                {
                    // A missing position reads as 0.
                    newSeekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newSeekPosition);
                    setTimeText(TimeFormatter.format(newSeekPosition));
                } else {
                    newSeekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newSeekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Example: with the service stopped and "Station A" shown, a new non-empty text
                // blanks the title. An empty text always shows no_track.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                // An error text replaces the title, and a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. doInBackground runs on a worker thread and
         * reads the activity's fields directly; onPostExecute runs on the main thread.
         */
        Radio13936 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist plist = activity.playlist;
            boolean dirty = false;
            if (plist != null && activity.cacheService != null)
            {
                // Both preferences are read once for the whole pass.
                boolean allowCache = CachePrefs.isCacheEnabled();
                boolean autoMode = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise rows are compared against empty().
                    boolean isMainServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = isMainServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String fileUri = playlistItem.uri;
                            boolean matchesSelected = playlistItem.isSameAs(item);
                            // For a row with a cache entry, a complete entry whose file is gone,
                            // or any complete entry while caching is off, is marked incomplete. A
                            // DOWNLOADED entry that is not yet complete becomes complete if its
                            // file exists, and NONE if not.
                            if (activity.cacheService.hasItem(fileUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                if (cacheItem.complete)
                                {
                                    if (!(allowCache && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setComplete(fileUri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(fileUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // With auto download on, QUEUED rows that can be downloaded start
                                // downloading. A row still marked PLAYING or STREAMING that is not
                                // the service's current item of this list becomes STOPPED.
                                // Example: the service moves from row 3 to row 4, so row 3 turns
                                // STOPPED here and row 4 gets its new state below.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoMode && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isMainServicePlaylist || !matchesSelected))
                                {
                                    activity.cacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service while it
                            // plays, and PAUSED while it is paused; when the service is stopped,
                            // the row is left as it is.
                            if (isMainServicePlaylist && matchesSelected)
                            {
                                AudioCacheService cservice;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cservice = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cservice = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cservice = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cservice.setState(fileUri, newState);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run, under the same rules as above.
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String fileUri = playlistItem.uri;
                            if (activity.cacheService.hasItem(fileUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                if (cacheItem.complete)
                                {
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(fileUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(fileUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cservice = activity.cacheService;
            }
            // dirty is true when any entry was changed; with no list or no cache service it stays
            // false.
            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // The rows redraw on the main thread only after an uncancelled pass that changed
            // something.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
