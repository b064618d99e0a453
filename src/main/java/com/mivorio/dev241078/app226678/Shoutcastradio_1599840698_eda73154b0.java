/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist persistence through the
 * Shoutcastradio_1599840698_eda73154b0_PlaylistManager service. onCreate either asks the manager
 * to load the playlist or builds it at once from resource arrays. onStart binds both services and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Commands reach the services as started intents whose actions come from the service object.
 * State flows back through the receivers, which update the title, time text, play and pause
 * buttons and the list. Track info goes through managed dialogs, where onPrepareDialog starts a
 * background task and showTrackInfo finishes the flow.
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
 * Acts as its own click listener and as both listeners of PlaylistAdapter; refreshList passes this
 * activity to the adapter three times, so row taps arrive in onItemClick and long-press menus in
 * onCreateItemContextMenu.
 */
public class Shoutcastradio_1599840698_eda73154b0 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker sPlaylistHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a primary colour other than -1, and then painted
     * as the background of the music controls bar.
     */
    private int toolbarSwatchColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null until playerConnection's onServiceConnected runs, and cleared again in onDestroy; every
     * use outside that window is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between a successful connection and unbind or disconnect; bindRequested
     * stops onStart from issuing a second bind while one is still outstanding, and both are reset
     * together in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection; when it is null the context-menu actions fall back to starting
     * AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private Playlist playlist;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, -1 meaning none. It is used once,
     * by refreshList or by onServiceConnected, whichever first has both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPlaylistPending;

    /**
     * True while the track info dialog should be shown; saved in the bundle, and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values, replaced by applyToolbarColors as soon as it can read a colour from the
     * toolbar theme or receives one.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * the bundle, and compared with the no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * These flags are not changed anywhere in this class. They gate both the entries added in
     * onCreateItemContextMenu and the handling in onContextItemSelected, so a group that arrives
     * while its flag is false is consumed without any action.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean toggleTitleVisible = false;

    /**
     * Built on the thread that creates the activity, the main thread, and used to post dialog
     * changes coming from track info task callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Saved to and restored from the bundle under "LastBad7Html". isNewBadHtml compares a stream
     * uri with it to choose between fetching stream info and showing empty info.
     */
    volatile String lastBadHtml;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;
    private TextView timeCurrentView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840698_eda73154b0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarSwatchColor = primary;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accent);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sPlaylistHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840698_eda73154b0_activity_title);

        // The music_controls slot is a ViewStub whose layout is swapped for radio_controls. An
        // inflated id of -1 (View.NO_ID) lets the inflated root keep whatever id its own layout
        // gives it.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            final View stubbedView = stub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and is wired only if found, so a
        // controls layout without one of them is tolerated; updatePlayPauseButtons repeats the
        // same lazy lookup.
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

        // The rest of the class dereferences recyclerView without null checks in several places,
        // so audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // this is data fixed in size, set this option
        // to improve performance
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet; the default index from StationNames is used, and the
        // share actions later fall back to that station's name.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // restoredTrackInfo becomes true when the dialog was showing or a fetch was pending; the
        // load below then uses a maximum age of 0 instead of one day.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // When a fetch was pending, the restored pendingItem lets onPrepareDialog start the
            // info task again once the managed progress dialog is re-created.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is pushed straight into the title view so the bar shows the
            // same text as before the restart.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A valid index here makes the track start on its own once the service and playlist
            // are both ready; see refreshList and onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPlaylistPending = false;
        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent and the result arrives through PlaylistManagerReceiver. On a
        // fresh launch the expandable flag is computed from the resource arrays; after a restart
        // the bundle value is kept.
        if (Shoutcastradio_1599840698_eda73154b0_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_types,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // The refresh progress is shown only while an expansion runs; a plain load leaves it
            // hidden.
            if (Shoutcastradio_1599840698_eda73154b0_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Not loading: an expandable playlist is loaded from the saved JSON, and anything else
            // is built here synchronously from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840698_eda73154b0_track_types,
                    R.array.Shoutcastradio_1599840698_eda73154b0_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 hours, the same value onRestart computes as 24 * 3600000. A
                // restored track info state passes 0 instead, which goes to the manager as
                // MAX_AGE_MILLISECS.
                final long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0 : 86400000;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Shoutcastradio_1599840698_eda73154b0/radio_playlist_48";
                // Arrays are passed in files, titles, descriptions, types order. Repeat starts
                // OFF, shuffle comes from the saved preference, and the id is the class name, the
                // same id expandPlaylist gives its playlist.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_files,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_titles,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_descriptions,
                        R.array.Shoutcastradio_1599840698_eda73154b0_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is in flight; when it is absent, onCreate
        // restores null and no fetch restarts.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys here must match the ones onCreate reads back, including the spellings
        // "LastBad7Html" and "GettingTrackInfo".
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share text for one item. For title "Song", artist "A", no album and year "1999"
     * it gives "Song (A, 1999)". With no artist but album "B" it gives "Song (B, 1999)". A title
     * with none of the three gives just "Song". A remote item gets a space and its uri appended.
     * An item without a title yields only its uri. The result is always formatted through the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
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
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items get their uri appended so the receiver of the shared text can open
                // the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23, changing the ringtone needs the WRITE_SETTINGS grant that
     * Settings.System.canWrite reports; on older versions the manifest permission is enough, so
     * this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A phone type of PHONE_TYPE_NONE counts as a Wi-Fi-only device and returns false; a missing
     * TelephonyManager counts as having telephony. The ringtone menu entry and the ringtone type
     * both depend on this.
     */
    private boolean hasTelephony() {
        final boolean wifiOnly;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            wifiOnly = false;
        } else {
            int phoneType = tm.getPhoneType();
            wifiOnly = phoneType == TelephonyManager.PHONE_TYPE_NONE;
        }

        return !wifiOnly;
    }

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position kept across the
     * rationale dialog, the system permission prompt and the settings screen round trip; -1 means
     * nothing pending. Each path resets both to -1 on denial, cancel or completion.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Second stage of the ringtone flow, run once WRITE_SETTINGS is available. Without the storage
     * permission it asks for it, through a rationale dialog when the system says one is due; the
     * answer arrives in onRequestPermissionsResult under the same code. With the permission
     * already granted it acts at once.
     */
    private void requestRingtonePermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionRequest, not the request argument, because
                                // the dialog may be answered later; the two are the same value set
                                // at the top of this method.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840698_eda73154b0.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Maps the request code to a RingtoneManager type, matching the context-menu groups
            // and the cases in onRequestPermissionsResult; pendingPermissionType already holds the
            // position set at the top.
            switch (request) {
                case 1:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * First stage when WRITE_SETTINGS is missing. The positive button opens the system's
     * manage-write-settings screen for this package with request code 50, and onActivityResult
     * picks up from there using the saved pending values.
     */
    private void requestWriteSettingsPermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionType = position;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is a ringtone. The first failing check shows its toast;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they are refused with a message naming
                    // the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 until onCreate resolves the default station; the share actions use it to name the station
     * when nothing better is available.
     */
    int stationId = -1;

    /**
     * The menu item id carries the playlist position and the group id carries the action. Groups 1
     * to 3 are ringtone, notification and alarm; 4 shares; 6 shows track info; 11 downloads then
     * plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18 resets
     * the download's progress; 19 deletes the cache entry. A position of -1, or an unknown group, goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Position comes from the item id; a position of -1 skips the switch and goes to super at
        // the bottom.
        int pos = menuItem.getItemId();
        if (pos != -1) {
            int type = menuItem.getGroupId();
            switch (type) {
                case 1: {
                    if (showRingtoneMenu) {
                        // With WRITE_SETTINGS already granted the flow goes straight to the
                        // storage permission; otherwise the user is first sent to the system
                        // settings screen.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareMenu) {
                        // The share text comes from describeItem, and falls back to the station
                        // name if it is empty; a missing playlist or item shows an error toast and
                        // starts nothing.
                        Intent shareIntent = null;
                        String selectionDescription = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                selectionDescription = describeItem(item);
                                if (selectionDescription.length() == 0) {
                                    selectionDescription = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, selectionDescription);
                            } else {
                                Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // reads pendingItem and starts the matching info task.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download then play. A PendingIntent that tells AudioService to play this
                // position of this playlist is handed to the cache service, which holds it until
                // the download finishes. It also carries a PendingIntent for the manager's load of
                // the saved JSON playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, and the flags here are 0.
                            // Reusing a request code for the same target would return the earlier
                            // PendingIntent with its old TRACK_INDEX, so each PendingIntent in
                            // this branch gets a fresh code from RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;

                            String title = item.title;
                            Intent playTrackIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, Shoutcastradio_1599840698_eda73154b0.this, AudioService.class);
                            playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", pos);
                            // The value 3 is used for every player type this activity sets on
                            // AudioService, as an extra or on its playerType field; keeping them
                            // equal keeps the service in one mode for this screen.
                            playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840698_eda73154b0_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1599840698_eda73154b0_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840698_eda73154b0_playlist.json");
                            playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                            if (pendingPlayTrackIntent != null) {
                                // Bound cache service: direct call. Otherwise a DOWNLOAD intent
                                // carries the same uri, the autoplay flag and the pending play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingPlayTrackIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay. When the cache service is bound, startDownload
                // is called and the break skips the intent below; otherwise a DOWNLOAD intent with
                // AUTOPLAY false is started.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.startDownload(item.uri);
                                break;
                            }
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item is consumed and
                // nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups play the chosen position through playTrack.
                case 14:
                case 15:
                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) or stop (17) goes out only when the service holds this playlist and
                // its current index is this position; for any other row the action does nothing.
                case 16:
                case 17: {
                    final boolean serviceTrackIsPlaylistTrack;
                    if (audioService != null && playlist != null) {
                        serviceTrackIsPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    } else {
                        serviceTrackIsPlaylistTrack = false;
                    }
                    if (serviceTrackIsPlaylistTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(type == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, Shoutcastradio_1599840698_eda73154b0.this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;
                }

                case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean currentTrackIsPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        // For the track the service is on, playback goes back to its start before
                        // the download's progress is reset. Any other track is reset only when the
                        // cache service is bound.
                        if (currentTrackIsPlaylistTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                                changed = true;
                            }
                        }
                        // Redraws every row so the chosen row shows its reset download progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy: a direct call when the cache service is bound, or a
                // DELETE action intent carrying the uri otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups return super's answer; every handled group returns true,
                // including those that did nothing because their menu flag is off.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                // The ringtone entry also needs telephony, matching the check setAsRingtone
                // repeats.
                if (hasTelephony()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Code 50 comes back from the write-settings screen. Its result code is not consulted: the
     * grant is re-checked with canWriteSettings, and the saved request continues into the
     * storage-permission stage only if both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, told apart by the which argument; back or an outside
     * tap goes to the cancel listener, and in both callers that clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
        if (refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null until the menu is created, and null again when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressActionReady records a progress request made while refreshMenuItem was null;
     * refreshActionNeeded decides whether the menu keeps the refresh item. Both are saved in the
     * bundle.
     */
    private boolean progressActionReady;
    private boolean refreshActionNeeded;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        String toastMessage;
        switch (menuItem.getItemId()) {
            // The go-to-current-track item only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat and shuffle items pass a null toast message, so the mode changes
            // silently, unlike the indicator buttons in onClick.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = null;
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = null;
                setShuffleMode(newShuffleMode, toastMessage);
                break;

            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = null;
                setShuffleMode(newShuffleMode, toastMessage);
                break;

            // With a track in the service, the text is the now-playing text unless it equals the
            // no_track string, plus the uri for a remote item. Otherwise it describes the
            // playlist's current item when its index is not -1. An empty result falls back to the
            // station name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    int currentTrack = -1;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    if (currentTrack != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll position is saved first so refreshList can return to the same row when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the name under PLAYLIST_MODE, which getPlaylistMode reads before
     * anything else, and shows the toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist serviceCurrentPlaylist = null;
        if (audioService != null) {
            serviceCurrentPlaylist = audioService.getPlaylist();
        }
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service through its setter, on this activity's playlist and in the
     * REPEAT_MODE preference. PlaylistManagerReceiver still resets repeat to OFF on each loaded or
     * expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the row index from the activity's own private preferences, which is a different file
     * from getPrefs, and scrolls to it; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * playlist's playback state and current index are written too. Called from onPause and before
     * a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressActionReady so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionReady = false;
        } else {
            progressActionReady = true;
        }
    }

    /**
     * True when the playlist comes from the manager's load and expand requests rather than being
     * built in memory; onRestart and onStop only do their reload and save work when it is set.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Also clears progressActionReady, so a later menu creation does not reopen the progress that
     * was just closed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionReady = false;
    }

    /**
     * Seeds the manager with a new playlist carrying the asset path, AUTOMATIC expand mode, saved
     * shuffle, repeat OFF and the class name as id. It then sends EXPAND with the four resource
     * array ids and the JSON filename, asking for a save afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840698_eda73154b0_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Shoutcastradio_1599840698_eda73154b0/radio_playlist_48";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The seed playlist is set before startService so it is in place when the EXPAND request
        // is handled.
        Shoutcastradio_1599840698_eda73154b0_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840698_eda73154b0_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840698_eda73154b0_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840698_eda73154b0_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840698_eda73154b0_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840698_eda73154b0_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
     * Auto-play needs both a playlist and the service; without the service autoPlayTrack is left
     * for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840698_eda73154b0));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||: play when the service is stopped, or when it is
                // paused on some other playlist. Paused on this same playlist leaves the paused
                // track alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPlaylistPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPlaylistPending = false;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Active only when the service is playing this activity's playlist. Exactly one of play
        // and pause is visible: pause while active, play otherwise.
        final boolean active = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null or an equal uri gives false, and
     * onPrepareDialog then skips the stream fetch and shows empty info.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ids for the managed dialog calls; removeDialog on id 3 throws away the progress dialog so
     * the next showDialog builds and prepares a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState for
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the dialog's sections, filled by showTrackInfo and saved in the bundle; an empty or
     * null value hides that section.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the running task and clears
                        // the pending state, but only when a task exists; otherwise the cancel
                        // just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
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
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View heading;
                    View line;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        final String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            // A missing title shows a fixed placeholder string; the title row is
                            // never hidden, unlike the other sections.
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has laid
                                // out the new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream stats with StreamInfoTask when the uri is new;
                    // otherwise empty info is shown without a network call.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.ResultListener callback = new Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            // pendingTask is stored so the progress dialog's cancel and onDestroy
                            // can stop it.
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoCallback(this, item);
                        // Assets are read through a file descriptor. With playlist folder "x" and
                        // uri "a.mp3" the opened path is "x/a.mp3"; a null or empty folder leaves
                        // the uri unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is read by
                            // RemoteInfoTask from its uri.
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to fetch, for example when the fetch
                    // finished before a restart, so the progress dialog is removed on the next
                    // main-thread turn.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Ends a track info fetch. The pending task and item are cleared at once, and the view work is
     * posted to the main handler. There the progress dialog is removed, the fields are rebuilt
     * from the item and the info, and the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String nl = System.getProperty("line.separator");

                    // The empty sentinel is compared by identity. For real info the title becomes
                    // the item title, a blank line and the current song when one is known, and the
                    // stats block lists online status (status not 0), current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those sections stay hidden,
                    // and the scroll is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    AudioItem pendingItem; // set when showing the Track Info dialog
    /**
     * The running info task; cleared by showTrackInfo, and cancelled by the progress dialog's
     * cancel or by onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Handles the AudioService binding. Once connected it refreshes the progress views and starts
     * the blinker if the service is paused on this playlist. It then reconciles playlists: an
     * empty service receives this activity's playlist, and a service already holding the same
     * playlist has its object adopted here and given to the adapter. A pending auto-play is run
     * with the same rule as refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's reference and may be null, which is
            // why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateProgressUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // here we check to see if the service has a playlist,
                    // and if so, if it is an updated version of this playlist.
                    if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                        // Sharing the service's object means later index and state changes made by
                        // either side are seen by both, including the list.
                        playlist = serviceCurrentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                } else {
                    if (refreshPlaylistPending) {
                        playTrack(0);
                        refreshPlaylistPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared cache file is selected first and this activity's own cache file merged into
        // it. The sync task is started after both calls so it walks the merged entries, and it is
        // given this activity as owner before execute.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840698_eda73154b0_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Shoutcastradio_1599840698_eda73154b0.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheItemBinding = null;
        }
    };

    private CacheConnection cacheItemBinding;

    /**
     * Sends LOAD with the JSON filename and a maximum age in milliseconds. The manager replies
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840698_eda73154b0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840698_eda73154b0_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing visible if the service is not yet connected; onServiceConnected calls it
        // again.
        updateProgressUi();
    }

    /**
     * Stores the text even when the view is missing, so the saved state and the Stopped handling
     * still see it; the view is looked up lazily because onStop and playTrack null it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks only that the service holds the same playlist, not that anything is playing; every
     * caller still checks playback state on its own.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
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
     * Only runs when the service holds this playlist. The title is copied from the service only
     * while trackTitleView is null, as after onStop or playTrack. The time text shows the position
     * or "0:00" for -1, and while playing the updater is scheduled for one second later.
     */
    private void updateProgressUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getPosition();
                    setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840698_eda73154b0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDayMilliseconds = 24 * 3600000;
                startPlaylistLoad(oneDayMilliseconds);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the next refreshList can return to the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && playlist != null) {
            if (!Shoutcastradio_1599840698_eda73154b0_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The playlist is handed to the manager's static slot before the SAVE intent starts, so the
     * save writes this object to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840698_eda73154b0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840698_eda73154b0_playlist.json");
        Shoutcastradio_1599840698_eda73154b0_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        titleBlinker.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // 0 is used only when there is no playlist; otherwise the playlist's own
                        // current index is sent.
                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Shoutcastradio_1599840698_eda73154b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle button reads the effective mode through getPlaylistMode and flips
                // between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                case R.id.indicator_shuffle: {
                    final Playlist.ShuffleMode newShuffleMode;
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                    // missing playlist or a null mode counts as OFF.
                    final Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE wins over everything else and must be the name of a ShuffleMode
     * constant, as setShuffleMode writes it. Without one it falls back to the playlist's mode,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Copies the service position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing; once playback stops the chain ends until updateProgressUi
     * or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seekBar
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Each tick flips the time text between visible and invisible, which gives the blinking shown
     * while paused; every non-paused state stops it and makes the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(toggleTitleVisible ? View.VISIBLE : View.INVISIBLE);
                toggleTitleVisible = !toggleTitleVisible;
            }
        }
    });

    /**
     * Reuses one Toast, so rapid messages replace the text instead of stacking; null or empty
     * messages are ignored.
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
     * -1 means use the toolbar theme's text colour; when the theme attribute is missing,
     * primaryColor keeps its previous value. The accent comes from the theme when there is one,
     * and equals the primary otherwise. The play, pause and stop icons are tinted and the title
     * and time text coloured with the primary.
     */
    private void applyToolbarColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newPrimaryColor;
            }
        } else {
            primaryColor = newPrimaryColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Adopts the current track and player state of the service playlist when it matches the new playlist
    private void playlistAdjust(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist, the index lookup is
                // skipped, but the player state below is still copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist on the service ends here without calling
                        // setPlaylist, so whatever the service is playing is not replaced.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service currently holds this activity's playlist, checked when it arrives.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = broadcastIntent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                broadcastIntent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets progress to "0:00" before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing: {
                        // updateProgressUi restarts the one-second updater, since the chain ended
                        // while the service was not playing.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Stopped resets progress and clears the title, unless the title is already
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                }
                // After any state change every row is redrawn so the adapter can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = broadcastIntent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped becomes blank, unless the title already shows no_track, which
                // matches the Stopped handling above.
                String newStatus = broadcastIntent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (newStatus != null && newStatus.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                newStatus = "";
                            }
                        }
                    }
                } else {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                final String message = broadcastIntent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles cache entries with files on disk and with the player, on a background thread.
     * doInBackground walks every playlist track, checking isCancelled before each one, and returns
     * whether anything changed. onPostExecute then redraws the list on the main thread. The owner
     * field must be set before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599840698_eda73154b0 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both preferences are read once per run, so a change during the walk takes effect
                // on the next sync.
                final boolean doCheckCachedFiles = CachePrefs.isCacheEnabled();
                final boolean doResumeDownloads = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playerTrackIsPlaylistTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so
                    // isSameAs below is meant not to match any track of this playlist.
                    AudioItem currentItem = playerTrackIsPlaylistTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int track = 0; track < size; track++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(track);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // When CachePrefs disables the cache, cached is always
                                    // false. Every complete entry then goes through setComplete(url,
                                    // false), and every DOWNLOADED entry below is reset to NONE.
                                    final boolean cached = doCheckCachedFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        owner.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = doCheckCachedFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        owner.audioCacheService.setComplete(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState fileCacheState = cacheItem.state;
                                // QUEUED entries are restarted only with auto-download enabled and
                                // for downloadable, non-live items. PLAYING or STREAMING entries
                                // belonging to any track other than the player's current one are
                                // set to STOPPED.
                                if (doResumeDownloads && fileCacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((fileCacheState == CacheItem.CacheState.PLAYING) || (fileCacheState == CacheItem.CacheState.STREAMING)) {
                                    if (playerTrackIsPlaylistTrack && isCurrentTrack) {
                                        // The active track keeps its state
                                    } else {
                                        // Not active, set to stopped
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Look for the track in the player
                            if (playerTrackIsPlaylistTrack && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int track = 0; track < size; track++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(track);
                        if (item != null) {
                            final String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // Same rule as the bound-player branch: with the cache
                                    // disabled, cached is always false.
                                    final boolean cached = doCheckCachedFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        owner.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = doCheckCachedFiles && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        owner.audioCacheService.setComplete(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled run never
            // redraws, whatever it changed.
            boolean needUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && needUpdate) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets the playlist's current index first, then takes the item at that index from the adapter.
     * Without an adapter item or a service nothing is sent, although the index has already moved.
     * Otherwise the service gets the playlist and a play intent for the index, and the title view
     * is dropped so updateProgressUi copies the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // progress views are updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED replace this activity's
     * playlist with the manager's current one, force repeat OFF, apply the saved shuffle, line it
     * up with the service and refresh the list. NOT_LOADED falls back to expanding from resources,
     * and errors only matter for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();

            boolean restartPlayer = false;
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                if (audioService != null) {
                    // Decided before the playlist is replaced: true when the service has no
                    // playlist or holds the old one. It can only become true while audioService is
                    // non-null, which the later setPlaylist call depends on.
                    restartPlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Shoutcastradio_1599840698_eda73154b0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistAdjust(playlist);
                    refreshList();

                    // A loaded playlist is written back to the JSON file straight away, so the
                    // copy on disk matches what this activity now shows.
                    savePlaylist();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Afterwards the controls are refreshed, and the blink restarts if the service
                    // is paused on the new playlist.
                    updateProgressUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                if (audioService != null) {
                    restartPlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Shoutcastradio_1599840698_eda73154b0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistAdjust(playlist);
                    refreshList();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is closed even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = broadcastIntent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // closes the refresh progress, and any other status is ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
