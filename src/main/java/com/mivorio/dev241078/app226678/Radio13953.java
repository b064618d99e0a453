/*
 * Shows one station's playlist in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives playback by starting a bound AudioService with action intents. The playlist
 * is either built directly from resource arrays or, when its track types make it expandable,
 * loaded and expanded by Radio13953_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * When the cache service connects, CacheSyncTask brings each track's cache entry into line with
 * the files on disk and with the service's playback. Context-menu actions set ringtones after the
 * storage and write-settings permission steps, share tracks, manage downloads and fetch track info
 * for dialogs 2 and 3.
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

public class Radio13953 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored as "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it
     * with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. onStop unbinds
     * without clearing it, so every use in this class null-checks it instead of relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Null until the cache service connects. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent, and CacheSyncTask skips all
     * reconciling.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager;
     * onStart creates and registers a receiver only when its field is null, and onStop or
     * onDestroy unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained at the start of onCreate, before any receiver can be registered, because every
     * register and unregister call in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect; onStop
     * unbinds cacheServiceConnection only while it is true.
     */
    private boolean cacheBound;

    /**
     * Result of Playlist.isExpandable over the track types and files arrays, saved as
     * "PlaylistIsExpandable". It chooses between loading through the manager and building directly
     * in onCreate, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoExpandPending;
    private boolean retainingInstance;

    /**
     * Last bar colour other than -1 received by onToolbarSwatchReady, painted onto the music
     * controls background.
     */
    private int toolbarColor;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, or null when the options menu has not been created yet or
     * needRefreshAction removed the item. startRefreshing and stopRefreshing work on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu then replays it. It is saved as "StartProgressWhenActionReady", so a
     * pending animation survives recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; it is set to true whenever the playlist is
     * expandable and saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. It is replaced by the service's copy when the service holds
     * the same playlist, and by the manager's playlist after a load or an expansion.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;

    /**
     * seekBar, currentTimeView and trackTitleView are looked up lazily by the helpers that use
     * them. onStop nulls seekBar and trackTitleView, so both are looked up again on the next
     * start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Looked up in onCreate and again by updatePlayButtons if still null. Play and pause swap
     * visibility, so only one of the two shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it with this station's index from StationNames.getDefaultIndex. It
     * is passed to StationNames.getName when building the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Request being carried through the permission steps: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. The same number is passed as the permission request code, which lets
     * onRequestPermissionsResult route the result back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the item that waits for the permission, or -1. Every path
     * that ends or abandons a request resets it together with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quickly repeated mode changes replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor with the theme's or the swatch's text colour before the
     * controls are tinted; it keeps this initial value only when neither is available.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested stops onStart and playTrack from issuing a second bind while one is
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the context menu entries and their handlers. With these initial
     * values, onCreateItemContextMenu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from the track info
     * callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * True while track info dialog 2 is meant to be on screen. It is cleared by the dialog's OK
     * and cancel handlers and saved and restored, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text onPrepareDialog puts into dialog 2; an empty or null
     * field hides that row. All of them are saved in onSaveInstanceState and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
     * and on recreation its presence forces an immediate playlist reload.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and it is nulled when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup reported an error; a stream whose uri equals it is shown
     * with empty info and no new lookup. Declared volatile, so a write from whichever thread runs
     * onError is seen on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Latest reconciliation task; each cache connection replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection audioServiceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                ServiceBinder binder;

                binder = (ServiceBinder) iBinder;
                // The service comes through the binder's serviceReference, and every later use
                // below null-checks audioService.
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Called before the playlists are reconciled, so it reflects the service's state
                // only when the service already holds this playlist.
                updateNowPlaying();

                // The blink timer is not kept across binds, so a service found paused on this
                // playlist restarts the paused blink here.
                if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    startBlinking();
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist;

                    servicePlaylist = audioService.getPlaylist();

                    // A non-empty service playlist with the same identity replaces the displayed
                    // copy, so both share one object. An empty or missing one receives the
                    // displayed playlist instead. A different non-empty playlist leaves the
                    // service playing its own while the list shows this one.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        // Adopt the service's copy when it holds the same playlist.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // Every hand-off to the service in this class sets playerType to 3 and
                            // turns auto-play off in the same way.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                            (PlaylistAdapter) playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A pending auto-play track is played only when the service is stopped, or
                    // paused on another playlist, so a track already playing is not interrupted.
                    // Example: "AutoPlayTrack" 2 with the service stopped plays track 2. Either
                    // way the request is consumed, and the return skips the expand check below.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoExpandPending = false;
                        return;
                    }

                    if (autoExpandPending)
                    {
                        playTrack(0);
                        autoExpandPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName componentName,
                                                 final IBinder iBinder)
            {
                ServiceBinder binder;

                // Keeps the cache service reference and switches to the shared cache file first.
                // The activity's own cache file is then merged on top of whatever switchToFile put
                // in place, so the order of the two calls matters.
                binder = (ServiceBinder) iBinder;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;

                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio13953_cache.dat");
                // A new reconciliation task starts on every cache connection, after the cache
                // files are in place; it keeps a reference to this activity in its activity field.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio13953.this;
                cacheSyncTask.execute();
                return;
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName)
            {
                // Keeps onStop from unbinding a connection that is already gone.
                cacheBound = false;
                cacheConnection = null;
                return;
            }
        };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Does nothing until the time view has been found; stopBlinking later forces the
                // view back to VISIBLE whatever phase it was in.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = ! blinkVisible;
                }
            }
        });

    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public final void run()
            {
                int position;

                // Runs first when updateNowPlaying posts it, then re-posts itself every 1000 ms
                // while the service reports playing; the first check that finds it not playing
                // ends the chain.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        position = audioService.getPosition();

                        // A position of -1 shows "0:00". Passing -1 to setProgress is clamped to
                        // the bar's minimum by ProgressBar, so the bar reads as empty.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }

                        else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }

                    else
                    {
                        // Without a seek bar only the time text is updated; setTimeText has just
                        // tried to look up currentTimeView, so the re-post goes through that view.
                        position = audioService.getPosition();

                        if (position != -1)
                        {
                            setTimeText(TimeFormatter.format(position));
                        }

                        else
                        {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio13953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // getEventName lowercases this same word to form the analytics event name.
        return "Radio";
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", artist "B", year "1999"
     * gives "Song (A, B, 1999)". Without an album it gives "Song (B, 1999)"; with only a year,
     * "Song (1999)". A remote item gets a space and its uri appended. Without a title the uri
     * alone is used, and with neither an empty string. The result is always wrapped in
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String description;

        description = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title;
                String album;
                String artist;
                String year;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;

                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;

                // Null and empty fields count as missing alike, so an album of "" adds no text.
                haveAlbum = ((album != null) && (album.length() > 0));
                haveArtist = ((artist != null) && (artist.length() > 0));
                haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear)
                {
                    title = title + " (";

                    if (haveAlbum)
                    {
                        title = title + album;

                        if (haveArtist)
                        {
                            title = title + ", " + artist;
                        }

                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }

                    else
                    {
                        if (haveArtist)
                        {
                            title = title + artist;

                            if (haveYear)
                            {
                                title = title + ", " + year;
                            }
                        }

                        else if (haveYear)
                        {
                            title = title + year;
                        }
                    }

                    title = title + ")";
                }

                // The uri is appended to the title, and to any parenthesised details, for remote
                // items; a local item's share text never shows its uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                description = title;
            }

            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        // The wrap happens even for an empty description, so the formatted resource string decides
        // what an empty item looks like.
        description = getString(R.string.listening_to, description);
        return description;
    }

    private void setSoundWithPermission(int requestType, int itemIndex)
    {
        int permissionStatus;

        // Stored before the permission check, because the rationale dialog's OK button uses
        // pendingPermissionRequest as the request code, and onRequestPermissionsResult reads the
        // position back from pendingRingtoneType.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = itemIndex;

        permissionStatus = ContextCompat.checkSelfPermission(this,
                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            // Android reports true here after the user has declined the permission once without
            // choosing never to be asked again, so the message is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the request first; the permission is asked for from the dialog.

                DialogInterface.OnClickListener click;
                DialogInterface.OnCancelListener cancel;

                click =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                                  final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio13953.this,
                                                                      new String[]{
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                      },
                                                                      pendingPermissionRequest);
                                    break;
                                }

                                // Declining, or any button other than OK, abandons the request so
                                // no stale position is used by a later result.
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }

                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }

                            return;
                        }
                    };

                cancel =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            return;
                        }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     click,
                                     cancel);
            }

            else
            {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                  { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestType);
            }
        }

        else
        {
            // Request types map to RingtoneManager constants: 1 is TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION and 3 TYPE_ALARM; any other value sets nothing.
            switch (requestType)
            {
                case 1:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // On this immediate path the pending state is cleared here; on the other paths the
            // dialog handlers or onRequestPermissionsResult clear it.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }

        return;
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position is dropped before it can reach the playlist or the adapter.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return;
    }

    /**
     * Marks the position as current in the displayed playlist, then starts the service's play
     * action for it if both the adapter row and the service exist. playlistView must already be
     * set, which onCreate does before any click can arrive.
     */
    private void playTrack(int position)
    {
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter rather than from the playlist, so a position outside
        // the adapter's rows starts nothing.
        adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        else
        {
            item = null;
        }

        if ((item != null) && (audioService != null))
        {
            Intent intent;

            // The displayed playlist is handed over first, so TRACK_INDEX in the play intent
            // indexes this playlist and not whatever the service held before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(intent);

            // updateNowPlaying only writes the title while trackTitleView is null, so clearing it
            // here makes the next update show the new track's text.
            trackTitleView = null;

            // After onStop the service reference remains but the binding is gone; binding again
            // with the play intent lets onServiceConnected refresh the display once it reconnects.
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }

        return;
    }

    /**
     * Lowercases the activity type and appends "_event"; for "Radio" the result is "radio_event".
     */
    private static String getEventName()
    {
        String eventName;
        String type;

        type = "Radio".toLowerCase();
        eventName = type + "_event";
        return eventName;
    }

    /**
     * Starts an asynchronous expansion of the playlist by the manager service and shows the
     * refresh animation until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void startExpandPlaylist()
    {
        Intent intent;

        intent =
                  new Intent("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.EXPAND",
                             null,
                             getApplicationContext(),
                             Radio13953_PlaylistManager.class);

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        // Asset path, modes and id match the playlist built directly in onCreate.
        expander.assetPath = "Radio13953/radio_playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The built playlist is published through the manager's static slot before the service is
        // started; the receiver later reads the result back through getLoadedPlaylist.
        Radio13953_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four resource array ids name the track files, titles, descriptions and types that
        // make up the playlist.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio13953_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio13953_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio13953_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio13953_track_types);

        // This is the same file name that savePlaylistFile writes and startLoadPlaylist reads, and
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to it.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                        "Radio13953_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
        return;
    }

    /**
     * Attaches the displayed playlist to the list, creating the adapter on the first call and
     * swapping the playlist afterwards, then restores the scroll position and handles a pending
     * auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter;

            adapter = new PlaylistAdapter(this, this, this, playlist,
                                          R.layout.audio_list_row_radio13953);
            playlistView.setAdapter(adapter);
        }

        else
        {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the "listIndex" value that saveListState stored on the
        // last pause or refresh.
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Unlike onServiceConnected, this path plays the pending track when the service is
            // Preparing, or paused on another playlist. Example: "AutoPlayTrack" 3 with the
            // service Preparing plays track 3. The request is consumed in every case.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist;

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.getState() == AudioService.PlaybackState.Preparing ||
                    (audioService.isPaused() && (! samePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else
            {
                boolean samePlaylist;

                // The return also skips the autoExpandPending reset below, which is harmless
                // because the flag is already false.
                if (! autoExpandPending)
                {
                    return;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.getState() == AudioService.PlaybackState.Preparing ||
                    (audioService.isPaused() && (! samePlaylist)))
                {
                    playTrack(0);
                }
            }

            autoExpandPending = false;
        }

        return;
    }

    /**
     * Get the shared preferences that record the current shuffle and repeat
     * modes.
     *
     * @return the shared preferences.
     */

    private SharedPreferences getPrefs()
    {
        // The file name is fixed, so any code that opens preferences under this name shares the
        // stored PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name and matches it against the enum constants; a missing or
     * unknown name falls back to the displayed playlist's mode, then the service's, and finally
     * SEQUENTIAL. Example: a stored "SHUFFLE" returns SHUFFLE even when the playlist says
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode;
        String savedMode;

        savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        mode = null;

        // Enum names are unique, so at most one candidate matches and the missing break changes
        // nothing.
        for (Playlist.ShuffleMode candidate : Playlist.ShuffleMode.values())
        {
            if (candidate.name().equals(savedMode))
            {
                mode = candidate;
            }
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }

            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition()
    {
        final String LIST_INDEX_KEY;
        SharedPreferences state;

        LIST_INDEX_KEY = "listIndex";

        // getPreferences uses a private file named after the activity class, so the scroll
        // position is kept per activity and does not mix with getPrefs.
        state = getPreferences(MODE_PRIVATE);

        if (state != null)
        {
            int topIndex;

            topIndex = state.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                // With no saved value the list scrolls to position 0.
                layoutManager.scrollToPosition(topIndex);
            }
        }

        return;
    }

    /**
     * Encodes the action in the group id and the playlist position in the item id;
     * onContextItemSelected decodes both. A position outside the playlist gets no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (playlist == null)
        {
            return;
        }

        if (! playlist.isValidIndex(position))
        {
            return;
        }

        item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 asks for track info, and it is offered only when the item exists, because
            // the handler needs the AudioItem to start the lookup.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, because setRingtone refuses ringtones on
        // devices without it.
        if ((ringtoneAllowed) && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if ((notificationAllowed))
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if ((alarmAllowed))
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if ((shareAllowed))
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        return;
    }

    /**
     * Dispatches on the group id set by the context menus, with the item id carrying the playlist
     * position. Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 download,
     * cancel, play, pause, stop, rewind and delete cached data for the item at that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position;
        boolean sendEvent;

        position = item.getItemId();

        // Menu items that carry no position, with an id of -1, go to the superclass.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        sendEvent = false;

        switch (item.getGroupId())
        {
            case 1:
            {
                if ((ringtoneAllowed))
                {
                    // The write-settings check comes before the storage permission; without it,
                    // requestWriteSettingsThenSet sends the user to the system page, and
                    // onActivityResult with code 50 resumes the same request.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            }

            case 2:
            {
                if ((notificationAllowed))
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            }

            case 3:
            {
                if ((alarmAllowed))
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            }

            case 4:
            {
                if ((shareAllowed))
                {
                    AudioItem currentItem;

                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String itemDetails;
                            itemDetails = describeTrack(currentItem);

                            if (itemDetails.length() == 0)
                            {
                                itemDetails = getString(R.string.listening_to,
                                                        StationNames.getName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                itemDetails);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                 .show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                             .show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 6:
            {
                AudioItem currentItem;

                if (playlist != null)
                {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        // The item is stashed before showDialog(3), because onPrepareDialog for
                        // the progress dialog reads pendingTrackItem to start the lookup.
                        pendingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track and play it once the download is done.
                if (playlist != null)
                {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(position);

                    if ((currentItem != null) && currentItem.isDownloadable() && (! currentItem.type.isLiveStream()))
                    {
                        int requestCode;
                        Playlist currentPlaylist;
                        String title;
                        Intent playIntent;
                        Intent loadIntent;
                        PendingIntent pendingPlay;

                        // Each PendingIntent gets a fresh request code, because PendingIntent
                        // matching ignores extras: two play intents for different tracks built
                        // with the same code would collide, and the older one's TRACK_INDEX would
                        // be used.
                        requestCode = RequestCodes.next();
                        currentPlaylist = playlist;
                        title = currentItem.title;

                        playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio13953_PlaylistManager.getActionPrefix());

                        if ((title != null) && (! title.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }

                        // The manager's load intent for the saved playlist file rides along as a
                        // PendingIntent extra of the play intent.
                        loadIntent = Radio13953_PlaylistManager.createLoadIntent(this, "Radio13953_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null)
                        {
                            // Both routes pass the same pending play, so the track starts once its
                            // download finishes whether or not the cache service is bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(currentItem.uri, false, true, pendingPlay);
                            }

                            else
                            {
                                Intent downloadIntent;

                                downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                                        currentItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                                        pendingPlay);
                                startService(downloadIntent);
                            }

                            sendEvent = true;
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(position);

                    if ((currentItem != null) && currentItem.isDownloadable() && (! currentItem.type.isLiveStream()))
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                                    currentItem.uri);
                            // Same intent as group 11 but with AUTOPLAY false, so the track is
                            // only downloaded.
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        else
                        {
                            audioCacheService.startDownload(currentItem.uri);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it this group does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(position);

                    if (currentItem != null)
                    {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(position);
                sendEvent = true;
                break;
            }

            case 16:
            {
                // Pause, and stop in group 17, act only when the service holds this playlist and
                // the position is its current track, so another row's menu cannot stop the playing
                // track.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed;

                    changed = false;

                    // For the service's current track the player is taken back to the start before
                    // its saved position is reset. Any other track only has its cached position
                    // reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    // The rows are redrawn only when a position was actually reset, so the
                    // progress shown for the track is updated.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter;

                        adapter = playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(position);

                    if (currentItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent;

                            deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                                      null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                                  currentItem.uri);
                            startService(deleteIntent);
                        }

                        else
                        {
                            audioCacheService.deleteCache(currentItem.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        if (sendEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every group handled above reports the selection as consumed, even when its guard skipped
        // the action.
        return true;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones, telephony, showing a toast for the first check that fails. When all pass,
     * SetRingtoneService receives the item, its folder and the type; SetRingtoneReceiver is
     * registered for that service's RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(int position, int soundType)
    {
        String noExternalStorage;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem currentItem;

                currentItem = null;

                if (playlist.isValidIndex(position))
                {
                    currentItem = playlist.getItem(position);
                }

                if (currentItem != null)
                {
                    if (currentItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                             .show();
                    }

                    else if ((! hasTelephony()) &&
                             (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }

                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }

            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        }

        else
        {
            noExternalStorage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG)
                 .show();
        }

        return;
    }

    /**
     * Maps a RingtoneManager type to its display name resource; all callers in this class pass one
     * of the three constants, so the exception marks a caller error.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;
        int typeNameId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeNameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeNameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeNameId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " +
                                                   String.valueOf(soundType));
            }
        }

        typeName = getString(typeNameId);
        return typeName;
    }

    /**
     * Save the current playlist in a file so it can be restored.
     */

    private void savePlaylistFile()
    {
        Intent intent;

        // Publishes the playlist through the manager's static slot and asks the manager to write
        // it to the file that the load and expand requests use; a PLAYLIST_SAVED broadcast reaches
        // PlaylistManagerReceiver but triggers nothing.
        intent =
                  new Intent("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.SAVE",
                             null,
                             this,
                             Radio13953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                        "Radio13953_playlist.json");

        Radio13953_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);

        return;
    }

    /**
     * Save the state of the list view so it can be restored.
     */

    private void saveListState()
    {
        final String LIST_INDEX_KEY;
        final String PLAYER_STATE_KEY;
        final String CURRENT_TRACK_KEY;
        int topIndex;

        if (layoutManager != null)
        {
            // The first fully visible row is stored; NO_POSITION, seen for example with an empty
            // list, becomes 0, so restoreListPosition always gets a valid start.
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }

            LIST_INDEX_KEY = "listIndex";
            PLAYER_STATE_KEY = "playerState";
            CURRENT_TRACK_KEY = "currentTrack";

            {
                SharedPreferences state;

                state = getPreferences(MODE_PRIVATE);

                if (state != null)
                {
                    SharedPreferences.Editor editor;

                    editor = state.edit();

                    if (editor != null)
                    {
                        editor.putInt(LIST_INDEX_KEY, topIndex);

                        if (playlist != null)
                        {
                            editor.putString(PLAYER_STATE_KEY,
                                             playlist.playbackState.name());
                            editor.putInt(CURRENT_TRACK_KEY,
                                          playlist.getCurrentIndex());
                        }

                        // commit writes synchronously, so the values are stored before onPause
                        // returns.
                        editor.commit();
                    }
                }
            }
        }

        return;
    }

    /**
     * @param mode the new shuffle mode.
     * @param requestString the string to be displayed in the toast.
     */

    private void setShuffleMode(Playlist.ShuffleMode mode, String requestString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        {
            Playlist servicePlaylist;

            servicePlaylist = null;

            if (audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();
            }

            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;
            }
        }

        {
            SharedPreferences modePrefs;

            modePrefs = getPrefs();

            if (modePrefs != null)
            {
                SharedPreferences.Editor editor;

                editor = modePrefs.edit();

                if (editor != null)
                {
                    editor.putString("PLAYLIST_MODE",
                                     mode.name());
                    editor.commit();
                }
            }
        }

        if (requestString != null)
        {
            if (requestString.length() > 0)
            {
                showToast(requestString);
            }
        }

        return;
    }

    /**
     * @param mode the new repeat mode.
     * @param requestString the string to be displayed in the toast.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String requestString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        {
            SharedPreferences modePrefs;

            modePrefs = getPrefs();

            if (modePrefs != null)
            {
                SharedPreferences.Editor editor;

                editor = modePrefs.edit();

                if (editor != null)
                {
                    editor.putString("REPEAT_MODE",
                                     mode.name());
                    editor.commit();
                }
            }
        }

        if (requestString != null)
        {
            if (requestString.length() > 0)
            {
                showToast(requestString);
            }
        }

        return;
    }

    /**
     * True whenever the service holds a playlist with the shown one's id (isSamePlaylist),
     * whatever its playback state. Callers check the state separately.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isPlaying;

        isPlaying = ((audioService != null) &&
                     (playlist != null) &&
                     playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener click,
                                      final DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener(cancel)
            .create().show();
        return;
    }

    /**
     * Below API 23 write-settings access is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean storageAccess;

        storageAccess = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            storageAccess = Settings.System.canWrite(this);
        }

        return storageAccess;
    }

    /**
     * Stores the pending request like setSoundWithPermission and explains why write-settings
     * access is needed. OK opens the system page for this package with request code 50; any other
     * outcome clears the pending state.
     */
    private void requestWriteSettingsThenSet(final int setterId, final int itemId)
    {
        DialogInterface.OnClickListener click;
        DialogInterface.OnCancelListener cancel;

        pendingPermissionRequest = setterId;
        pendingRingtoneType = itemId;

        click =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog,
                                          final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent;

                            intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" uri opens the write-settings page for this app's own
                            // package.
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }

                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }

                    return;
                }
            };

        cancel =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    return;
                }
            };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             click,
                             cancel);
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Still without access after returning from the system page, the request is dropped;
            // with access, setSoundWithPermission continues with the storage permission step.
            case 50:

                // Returning from the system page that grants write settings access.
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1)
                    {
                        if (pendingRingtoneType != -1)
                        {
                            setSoundWithPermission(pendingPermissionRequest,
                                                   pendingRingtoneType);
                        }
                    }
                }

                else
                {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }

                break;

            default:

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }

        return;
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so the text is saved in the instance state even if the
        // title view does not exist yet.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

        return;
    }

    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                // Created once with empty text and then only retargeted, so each call replaces
                // what the previous toast showed.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        return;
    }

    private boolean isDifferentFromLastBad(String html)
    {
        // A null uri counts as not different. Example: with lastBadHtml "u1", the uri "u1" gives
        // false and "u2" gives true.
        return ((html != null) && (! html.equals(lastBadHtml)));
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            // Forcing the view visible keeps a stop that lands in the hidden phase from leaving
            // the time blank.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            // Resets both the bar and the time text to zero, looking the bar up first if onStop
            // cleared it.
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;
            int id;

            id = view.getId();

            // Play always hands the displayed playlist to the service and starts from its current
            // index, or 0 with no playlist, so pressing play switches the service to this
            // station's list.
            if (id == R.id.play)
            {
                // Start playback from the displayed playlist, which may differ
                // from the one the service is playing.

                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null,
                                        this,
                                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                                (playlist != null)
                                ? playlist.getCurrentIndex()
                                : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service plays another playlist, previous and next only move the
                // displayed playlist's current index and redraw the rows; nothing starts playing
                // until play is pressed.
                if (isCurrentPlaylistPlaying())
                {
                    // The displayed playlist is the active one, so let the service handle it.

                    intent = new Intent(audioService.getPreviousAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        RecyclerView.Adapter adapter;

                        playlist.previous();
                        adapter = playlistView.getAdapter();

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
                if (isCurrentPlaylistPlaying())
                {
                    // The displayed playlist is the active one, so let the service handle it.

                    intent = new Intent(audioService.getNextAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        RecyclerView.Adapter adapter;

                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        adapter = playlistView.getAdapter();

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
                Playlist.ShuffleMode mode;

                // Anything other than SEQUENTIAL switches it back to SEQUENTIAL, so the button
                // toggles between the two modes.
                mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a null mode or no
                // playlist counts as OFF, so the first press always gives ONE_TRACK.
                mode = ((playlist != null) && (playlist.repeatMode != null))
                       ? playlist.repeatMode
                       : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                      getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }

        return;
    }

    /**
     * Inflates the radio controls, wires the buttons and the list, restores the saved state, then
     * either asks the manager to load the playlist or builds it directly. The list and layout
     * manager are set up before the playlist work because refreshPlaylistView needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13953_activity_title);

        {
            ViewStub stub;

            stub = (ViewStub) findViewById(R.id.music_controls);

            if (stub != null)
            {
                stub.setLayoutResource(R.layout.radio_controls);
                // An inflated id of -1, which is View.NO_ID, makes the inflated root keep the id
                // from its own layout.
                stub.setInflatedId(-1);

                {
                    View inflatedStub;

                    inflatedStub = stub.inflate();

                    if (inflatedStub == null)
                    {
                        stub.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        {
            // The layout must contain R.id.recycler; playlistView is used without a null check
            // here and throughout the class.
            playlistView =
                    (RecyclerView) findViewById(R.id.recycler);
            playlistView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            playlistView.setLayoutManager(layoutManager);
        }

        if (defaultColor == -1)
        {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A lookup that was running at save time counts as restoring track info, which forces
            // an immediate playlist reload below.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title goes back into the view at once, before the service connects and
            // updateNowPlaying can replace it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        else
        {
            restoringTrackInfo = false;
        }

        {
            Intent intent;

            intent = getIntent();

            if (intent != null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        autoExpandPending = false;

        // A load already running in the manager is left alone; its broadcast will arrive at the
        // receiver registered in onStart.
        if (! Radio13953_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist
                    .isExpandable(this,
                                         R.array.Radio13953_track_types,
                                         R.array.Radio13953_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload a saved playlist unless it is older than a day; always reload
                // when restoring track info.
                startLoadPlaylist(((! showingTrackInfo) && (! restoringTrackInfo)) ? 86400000L : 0L);
            }

            else
            {
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander withResources;

                expander = new Playlist.PlaylistExpander(this);
                // The non-expandable playlist is built here with the same asset path, modes and id
                // as the expander, and shown at once without waiting for the manager.
                expander.assetPath = "Radio13953/radio_playlist_11";
                withResources = expander
                         .fromResources(this,
                                        R.array.Radio13953_track_files,
                                        R.array.Radio13953_track_titles,
                                        R.array.Radio13953_track_descriptions,
                                        R.array.Radio13953_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }

        else
        {
            // On a fresh start the flags are computed again; after recreation the restored values
            // are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(this,
                                             R.array.Radio13953_track_types,
                                             R.array.Radio13953_track_files);
            }

            // Resumes the refresh animation for an expansion that is still running, for example
            // after a rotation.
            if (Radio13953_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adLayout;

            adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, adLayout);
        }

        {
            WindowManager wm;
            Display display;

            wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            if (display != null)
            {
                displayRotation = display.getRotation();
            }
        }

        // A text colour of -1 makes applyToolbarColor take the toolbar theme's text colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
        return;
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * a lookup runs; onPrepareDialog fills or starts each one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater;
                DialogInterface.OnCancelListener cancel;

                inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView =
                                   inflater.inflate(R.layout.audio_track_info,
                                                    null);

                cancel =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                            return;
                        }
                    };

                {
                    android.support.v7.app.AlertDialog.Builder builder;

                    builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialog = builder.setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok,
                                             new DialogInterface.OnClickListener()
                                             {
                                                 @Override
                                                 public final void onClick(DialogInterface dialogInterface,
                                                                           int which)
                                                 {
                                                     showingTrackInfo = false;
                                                     return;
                                                 }
                                             })
                      .setOnCancelListener(cancel)
                      .create();
                }

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears the pending item, so
                // no result later opens dialog 2. removeDialog drops the managed instance so it is
                // not restored after recreation.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }

                            return;
                        }
                    });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Pins share as an always-visible action when shareInMenu is set and keeps the refresh item
     * only for expandable playlists. Because the menu can be built after a refresh was requested,
     * progressRunning replays the animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem item;

            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                startRefreshing();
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
        // Loads the content ad again into the same layout that onCreate filled.
        super.onDelayedAdLoad();

        {
            LinearLayout adLayout;

            adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, adLayout);
        }

        return;
    }

    @Override
    public void onDestroy()
    {
        // Stops the lookup so its callback does not touch this activity after it is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        blinkTimer.stop();
        // onStop leaves the playlist receiver registered while no playlist has arrived, so it is
        // unregistered here at the latest.
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        handled = false;

        // The shuffle items leave handled false, so they are also passed to the superclass after
        // the mode is changed.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is stored before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String itemDetails;

                itemDetails = "";

                // Prefers the service's current title, ignoring the no_track placeholder, and
                // appends the uri for a remote item. Without an active service, the shown
                // playlist's current track is described. The final fallback names the station.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String currentTitle;
                    AudioItem currentItem;

                    currentTitle = audioService.getNowPlayingText();

                    if ((currentTitle != null))
                    {
                        if (currentTitle.length() > 0)
                        {
                            if (! currentTitle.equals(getString(R.string.no_track)))
                            {
                                itemDetails = getString(R.string.listening_to, currentTitle);
                            }
                        }
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (itemDetails.length() > 0)
                            {
                                itemDetails = itemDetails + " ";
                            }

                            itemDetails = itemDetails + currentItem.uri;
                        }
                    }
                }

                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            itemDetails = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (itemDetails.length() == 0)
                {
                    itemDetails = getString(R.string.listening_to, StationNames.getName(this,
                                                                                         defaultColor));
                }

                Intent sendIntent;

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemDetails);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                Intent intent;

                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (! handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, playback state name and current index on every pause.
        saveListState();
        retainingInstance = false;
        return;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each detail row made of heading, divider line and text shows only when its
        // field is non-empty; the title always shows and falls back to
        // R.string.track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView;
                    View artistHeading;
                    View artistLine;
                    TextView artistView;
                    View albumHeading;
                    View albumLine;
                    TextView albumView;
                    View yearHeading;
                    View yearLine;
                    TextView yearView;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastView;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionView;

                    titleView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        String title;

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        }

                        else
                        {
                            title =
                                     getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistView =
                                 (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearView =
                               (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastView =
                                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionView =
                                      (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            {
                                final ScrollView scroller;

                                scroller =
                                           (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scroller != null)
                                {
                                    // Posted so the scroll runs after the dialog has been laid
                                    // out; trackInfoScrollY carries the offset saved in
                                    // onSaveInstanceState, or 0 for freshly fetched info.
                                    scroller.post(new Runnable()
                                                  {
                                                      @Override
                                                      public final void run()
                                                      {
                                                          scroller.scrollTo(0, trackInfoScrollY);
                                                          return;
                                                      }
                                                  });
                                }
                            }
                        }
                    }

                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        else if (id == 3)
        {
            // For dialog 3, starts the lookup for pendingTrackItem: StreamInfoTask for live
            // streams, AssetInfoTask for bundled assets and RemoteInfoTask for other uris. With no
            // item the progress dialog is simply removed.
            final AudioItem item;

            item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose last lookup failed shows empty info at once instead of being
                    // queried again.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        StreamInfoTask.ResultListener callback;
                        StreamInfoTask streamTask;

                        pendingTrackItem = item;

                        callback =
                                  new StreamInfoTask.ResultListener()
                                  {
                                      @Override
                                      public final void onResult(final TrackInfo2 info)
                                      {
                                          showTrackInfo(item, info);
                                          return;
                                      }

                                      @Override
                                      public final void onError(String url, int errorCode)
                                      {
                                          // Records the failing url, so the next request for the
                                          // same stream goes straight to empty info.
                                          lastBadHtml = url;
                                      }

                                      // Nothing calls this: the task itself hands
                                      // TrackInfo2.empty() to onResult.
                                      public final void noTrackInfoFound()
                                      {
                                          showTrackInfo(item, TrackInfo2.empty());
                                          return;
                                      }
                                  };

                        streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoCallback callback;

                callback =
                    new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // No tags (null) take the no-info path below.
                            if (trackInfo == null)
                            {
                                noTrackInfoFound();
                                return;
                            }

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // The callback's dialog work is posted to the handler, so it runs on
                            // the main thread.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = trackInfo.title;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoYear = trackInfo.year;
                                        // File tags carry no stream statistics, so the shoutcast
                                        // row is emptied and onPrepareDialog hides it.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        return;
                                    }
                                });
                            }

                            return;
                        }

                        // Called from onTrackInfo when no tags could be read.
                        public final void noTrackInfoFound()
                        {
                            // With no tags only the progress dialog is removed, and no info dialog
                            // opens.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        return;
                                    }
                                });
                            }

                            return;
                        }
                    };

                if (item.isAsset())
                {
                    AssetInfoTask assetGetter;

                    assetGetter = new AssetInfoTask(callback);
                    trackInfoTask = assetGetter;

                    try
                    {
                        String uri;
                        String folder;
                        String pathName;

                        uri = item.uri;
                        folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        pathName = ((folder != null) && (! "".equals(folder))) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the toast below.
                        assetGetter.execute(new AssetFileDescriptor[] { getAssets().openFd(pathName) });
                        return;
                    }

                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio13953.this,
                                                       R.string.error_could_not_get_selected_item,
                                                       Toast.LENGTH_LONG)
                                             .show();
                                        return;
                                    }
                                });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteGetter;

                remoteGetter = new RemoteInfoTask(callback);
                trackInfoTask = remoteGetter;
                remoteGetter.execute(new String[] { item.uri });
                return;
            }

            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            return;
                        }
                    });
            }
        }

        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionId,
                                           String[] permissionNames,
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the ones setSoundWithPermission and its dialog pass. An empty
        // grantResults, as Android delivers when the request is interrupted, sets nothing.
        switch (permissionId)
        {
            case 1:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingRingtoneType,
                                    RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingRingtoneType,
                                    RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingRingtoneType,
                                    RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(permissionId,
                                                 permissionNames,
                                                 grantResults);
                break;
            }
        }

        // The pending state is cleared whatever the outcome, so a later result cannot reuse this
        // position.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
        return;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to a stopped activity, an EXPANDED status in the manager's file triggers a
        // new expansion; a SAVED one is reloaded if it is less than 86400000 ms (24 hours) old.
        if (playlistExpandable)
        {
            PlaylistStatus fileStatus;

            AdManager.refresh();

            fileStatus = Radio13953_PlaylistManager.readStatus(this);

            if (fileStatus == PlaylistStatus.EXPANDED)
            {
                startExpandPlaylist();
                return;
            }

            if (fileStatus == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(86400000L);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back, including the "LastBad7Html"
        // spelling.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                                   pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View temp;

                temp =
                       trackInfoView.findViewById(R.id.scrollview);

                if (temp != null)
                {
                    trackInfoScrollY = temp.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady",
                            progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                            playlistExpandable);
        outState.putString("StatusText", statusText);
        return;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound at most once per start cycle, and onStop resets both flags.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if ((! serviceBound) && (! serviceBindRequested))
        {
            Intent intent;

            serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null,
                                this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it when cacheBound is set.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receivers use LocalBroadcastManager, so they only see broadcasts from this process.
        // Each is registered once here and unregistered in onStop, except the playlist receiver
        // while the playlist is still loading.
        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter =
                      new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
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
            IntentFilter filter;

            filter =
                      new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter filter;

            filter =
                      new IntentFilter("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is still referenced from an earlier binding;
        // a new binding refreshes them again in onServiceConnected.
        updateNowPlaying();
        return;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved once it is loaded, unless the manager is already saving it.
        if (playlistExpandable && (playlist != null))
        {
            if (! Radio13953_PlaylistManager.isSaving(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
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
        if ((playlistReceiver != null) && (playlist != null))
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle, resetProgress and the progress updater
        // look them up again; a null trackTitleView also makes updateNowPlaying rewrite the title
        // on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh animation; an expansion still running after a restart restarts it
        // from onCreate or onCreateOptionsMenu.
        stopRefreshing();
        return;
    }

    @Override
    protected void onToolbarSwatchReady(int barColor,
                                        int textColor)
    {
        // A bar colour of -1 means no swatch colour, so the controls keep their background.
        if (barColor != -1)
        {
            LinearLayout controls;

            toolbarColor = barColor;

            controls =
                       (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
        return;
    }

    /**
     * Takes the theme's text colour when textColor is -1, or the given colour otherwise, and tints
     * play, pause, stop, the title and the time with it. With -1 and no toolbar theme attribute,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColor(int textColor)
    {
        ImageView imageView;
        TextView label;
        int themeRes;

        if (textColor == -1)
        {
            themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                textColor =
                             ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = textColor;
            }
        }

        else
        {
            primaryColor = textColor;
        }

        accentColor = primaryColor;

        themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            accentColor =
                          ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes),
                                                    primaryColor);
        }

        imageView =
                    (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
                    (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        label =
                (TextView) findViewById(R.id.track_title);

        if (label != null)
        {
            label.setTextColor(primaryColor);
        }

        label =
                (TextView) findViewById(R.id.time_current);

        if (label != null)
        {
            label.setTextColor(primaryColor);
        }

        imageView =
                    (ImageView) findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        return;
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;

            action = intent.getAction();

            if (! "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }

            return;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with repeat OFF and the
     * stored shuffle mode, hand it to the service and redraw the list. PLAYLIST_NOT_LOADED starts
     * an expansion instead, and an ERROR with ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;
            boolean attachToService;

            action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                Playlist loaded;

                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one shown until now; the service is attached only if it has no playlist or
                // holds that one.
                attachToService = ((audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio13953.this.getShuffleMode();

                loaded = Radio13953_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once, so the file stays in step with
                    // the modes applied above.
                    savePlaylistFile();

                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startExpandPlaylist();
                return;
            }

            if ("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                Playlist loaded;

                attachToService = ((audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio13953.this.getShuffleMode();

                loaded = Radio13953_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation is stopped even when no playlist came back.
                stopRefreshing();
                return;
            }

            if ((! "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                && "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String name;

                name = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");

                if (name != null)
                {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(name);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }

            return;
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            return;
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another station's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;

            action = intent.getAction();

            if (! isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName;
                RecyclerView.Adapter adapter;

                stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button; Stopped and Paused show play.
                // Paused blinks the time, and the other states stop the blink.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // A real title is blanked on stop, while the no_track placeholder is left
                        // as it is.
                        if ((statusText != null)
                            && (! statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after every state change so each row's playback indicator
                // follows the service.
                adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A new text while the service is
                // stopped and a real title is shown becomes "" instead, so a stopped player shows
                // no title.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (! statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }

                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED is accepted by the filter but changes nothing here; ERROR shows its
            // message in the title line.
            if ((! "com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
                && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                String message;

                message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

            return;
        }
    }

    /**
     * Hand the playlist to the audio service, keeping the service's current
     * track selected when the service already plays an equivalent playlist.
     */

    private void syncServicePlaylist(Playlist loaded)
    {
        if ((audioService != null) && (loaded != null))
        {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Unless the service already holds loaded itself, the index of the track it
                // plays is carried over to loaded.
                if (servicePlaylist != loaded)
                {
                    int trackIndex;

                    // A service playlist with another identity is left untouched, and the return
                    // also skips the hand-over below.
                    if (! servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    // The index comes from the service's playlist but is applied to loaded. This
                    // relies on the two passing isSamePlaylist. When the item at that index is not
                    // the service's current item, loaded is searched for that item, first by item
                    // and then by uri.
                    trackIndex = servicePlaylist.getCurrentIndex();

                    // Example: if the service's playlist is at index 4 and item 4 is its current
                    // item, loaded is set to 4. If the index is -1 or points elsewhere, loaded is
                    // searched for the current item, then by its uri; a result of -1 fails
                    // isValidIndex and loaded keeps its index.
                    if ((trackIndex == -1)
                        || (! AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                                    audioService.getCurrentItem())))
                    {
                        AudioItem serviceTrack;

                        serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null)
                        {
                            trackIndex = loaded.indexOf(serviceTrack);

                            if (trackIndex == -1)
                            {
                                trackIndex = loaded.indexOfUri(serviceTrack.uri);
                            }
                        }

                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(trackIndex))
                    {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }

                // The state is copied only when the service had a playlist, so loaded shows the
                // service's playing, paused or stopped state.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service holds this playlist. Otherwise it shows the title, which is
     * written only when trackTitleView is null, and the position, with -1 shown as "0:00". It
     * starts the one-second updater when playing and sets the play and pause buttons.
     */
    private void updateNowPlaying()
    {
        if (audioService != null)
        {
            if (isCurrentPlaylistPlaying())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }

                    else
                    {
                        setTimeText("0:00");
                    }

                    // This first post starts the chain that progressUpdater keeps alive while
                    // playback continues.
                    if ((audioService.isPlaying()) && (currentTimeView != null))
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }

                else
                {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }

        return;
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showPause;

        showPause = false;

        if (isPlaying)
        {
            // Pause shows only while the service plays this playlist; in every other case play
            // shows.
            if (isCurrentPlaylistPlaying())
            {
                showPause = true;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    /**
     * Asks the manager to read the saved playlist file if it is at most maxAgeMilliSecs old; 0
     * accepts no age. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void startLoadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent;

        intent =
                  new Intent("com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.LOAD",
                             null,
                             this,
                             Radio13953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                        "Radio13953_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);

        startService(intent);
        return;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
        return;
    }

    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info)
    {
        // Clearing these at once means a cancel that arrives after the result finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before dialog 2 opens, and the scroll offset
                    // starts at 0 for fresh info.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                    return;
                }
            });
        }

        return;
    }

    /**
     * Fills the dialog 2 fields from stream statistics. Example: item title "Station" with song
     * "Tune" gives "Station", two line breaks and "Tune". The shoutcast text lists online or
     * offline status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are cleared so those rows hide.
     */
    private void applyStreamInfo(AudioItem item, TrackInfo2 info)
    {
        String description;

        // Compared by identity with the shared empty instance; an empty result keeps only the item
        // title and empty statistics.
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String br;

            br = System.getProperty("line.separator");
            trackInfoTitle =
                             ((info.getSongTitle().length() > 0)
                              ? (item.title + br + br + info.getSongTitle())
                              : item.title);
            description = getString((info.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                          + br
                          + getString(R.string.metadata_current_listeners,
                                      info.currentListeners,
                                      info.uniqueListeners)
                          + br
                          + getString(R.string.metadata_peak_listeners,
                                      info.peakListeners)
                          + br
                          + getString(R.string.metadata_max_listeners,
                                      info.maxListeners)
                          + br
                          + getString(R.string.metadata_bitrate,
                                      info.bitrate);
        }

        else
        {
            trackInfoTitle = item.title;
            description = "";
        }

        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * With no refresh item yet, the request is remembered in progressRunning, and
     * onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    /**
     * Reconciles the cache service's entries for every track in the playlist with the files on
     * disk and with the service's playback, then redraws the list if anything changed. The
     * activity field must be set before execute, because doInBackground reads the activity's
     * fields from a background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio13953 activity;

        @Override
        protected final void onCancelled()
        {
            return;
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            boolean dirty;

            dirty = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled;
                boolean autoDownload;

                cacheEnabled = CachePrefs.isCacheEnabled();
                autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isActivePlaylist;
                    AudioItem activeItem;
                    int count;

                    isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the active item is AudioItem.empty(), and every state
                    // update below also requires isActivePlaylist.
                    activeItem = isActivePlaylist
                                 ? activity.audioService.getCurrentItem()
                                 : AudioItem.empty();
                    count = activity.playlist.size();

                    // The loop checks isCancelled on each track, so the cancel in onStop ends the
                    // walk early.
                    for (int index = 0; (index < count) && (! isCancelled()); index++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri;
                            boolean isActiveTrack;

                            uri = item.uri;
                            isActiveTrack = item.isSameAs(activeItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem;
                                CacheItem.CacheState state;

                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A complete entry whose file is missing, or whose cache is off, is
                                // marked incomplete. An incomplete DOWNLOADED entry is confirmed
                                // complete when on disk, otherwise reset to NONE.
                                if (cacheItem.complete)
                                {
                                    if (! (cacheEnabled && isCachedOnDisk(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && isCachedOnDisk(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                state = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable track starts
                                // downloading; a PLAYING or STREAMING mark on any track other than
                                // the service's current one is turned into STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (! item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }

                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         ((! isActivePlaylist) || (! isActiveTrack)))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The active track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone when stopped.
                            if (isActivePlaylist && isActiveTrack)
                            {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }

                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }

                                else
                                {
                                    if (! activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, state);
                                dirty = true;
                            }
                        }
                    }
                }

                else
                {
                    int count;

                    count = activity.playlist.size();

                    for (int index = 0; (index < count) && (! isCancelled()); index++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri;

                            uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.complete)
                                {
                                    if (cacheEnabled && isCachedOnDisk(activity, cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setComplete(uri, false);
                                }

                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && isCachedOnDisk(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Object aobj)
        {
            Boolean flag;

            flag = (Boolean) aobj;

            // A cancelled task does not redraw, and the adapter is refreshed only when some entry
            // changed.
            if ((! isCancelled()) && flag && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter;

                adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Media can only be copied for a ringtone while external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        boolean hasGsm;
        TelephonyManager telephonyManager;

        telephonyManager =
                           (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        hasGsm = ((telephonyManager == null) ||
                  (telephonyManager.getPhoneType() !=
                   TelephonyManager.PHONE_TYPE_NONE));
        return hasGsm;
    }

    private static boolean isCachedOnDisk(Radio13953 activity,
                                          String fileName)
    {
        // A null or empty file name, or no bound cache service, counts as not cached; otherwise
        // the cache service resolves the name to a path, which is checked for an existing file.
        return ((activity.audioCacheService != null) &&
                (fileName != null) && (fileName.length() > 0) &&
                (new File(activity.audioCacheService
                          .getFilePath(fileName)).exists()));
    }
}
