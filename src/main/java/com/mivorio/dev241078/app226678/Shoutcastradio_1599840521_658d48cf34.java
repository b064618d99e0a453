/*
 * Drives a radio station screen: a RecyclerView list of the station's playlist plus play, pause
 * and stop controls, with playback handed to a bound AudioService and per-track downloads to a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the PlaylistManager service. Its results come back as local broadcasts that replace
 * the playlist field and pass it to the audio service when that service holds no list or a
 * matching one. Service broadcasts drive the title, time, seek bar and button state, and a
 * background task reconciles cache entries with files on disk. onStart binds both services and
 * registers the receivers; onStop saves the playlist, cancels the sync task, unbinds and
 * unregisters them.
 */
package com.mivorio.dev241078.app226678;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the click listener for the control ids handled in onClick, and as the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu; onCreate registers it on the play, pause and stop buttons.
 */
public class Shoutcastradio_1599840521_658d48cf34 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs: 2 is the track info result dialog, and 3 is the
     * indeterminate progress dialog whose onPrepareDialog starts the lookup. showDialog and
     * removeDialog address them by these values, so the two must stay distinct.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share line. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". Without an artist, the album and year fill the brackets. When isRemote()
     * is true, a space and the URI are appended.
     */
    private String buildListeningText(AudioItem item) {
        // The result starts empty and stays empty for a null item or for one with neither a title
        // nor a URI; the listening_to format is applied to whatever text holds at the end.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket part is added only when at least one of artist, album or year is
                // non-empty. Artist leads when present, otherwise album, otherwise year, and later
                // fields follow after a comma: artist "A" and year "1999" without an album give
                // "(A, 1999)", and album "B" alone gives "(B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI after the title, so "Song (A)" with URI "u" becomes
                // "Song (A) u".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the activity and the key "material".
     */
    private static ParentChecker parentChecker =
        new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Station index, -1 until onCreate fills it from StationNames.getDefaultIndex; both share
     * paths pass it to StationNames.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Toolbar swatch color stored by onToolbarSwatchReady and painted as the music_controls
     * background.
     */
    private int swatchColor;

    /**
     * List of playlist rows; refreshList creates its adapter once and afterwards only gives that
     * adapter a new playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Used to register and unregister all three receivers, which therefore only see broadcasts
     * sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bind of the audio service and cleared in onStop, so onStart does not issue a
     * second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * True once the cache service connection has come up; onStop unbinds the cache service only
     * when it is set.
     */
    private boolean cacheBound;

    /**
     * Whether the station's track arrays describe a playlist that must be loaded or expanded
     * through the PlaylistManager. It decides whether onStop saves the list and whether onRestart
     * reloads it, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private static boolean firstRun = true;
    /**
     * Request to start track 0 once both the service and the playlist are ready;
     * onServiceConnected and refreshList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Bound playback service, taken from the binder's reference. It stays set after onStop unbinds
     * and is only dropped in onDestroy, so most paths test it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Bound cache service, or null before its connection comes up; in that case the download and
     * delete actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private ServiceBinder serviceHolder;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The running cache sync task, created on each cache service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context menu entries are offered, and onContextItemSelected tests
     * the same flags again before acting. As initialized, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * A sound request waiting on a permission step. The type is 1, 2 or 3 for ringtone,
     * notification or alarm, and the mode is the playlist position. -1 means none, and every path
     * that ends a request resets both values.
     */
    private int pendingRequestType = -1;
    private int pendingRequestMode = -1;

    /**
     * Icon and text tint used by applyToolbarColor; these defaults hold until a toolbar theme or a
     * swatch supplies a color.
     */
    private int accentColor = 0xdfffffff;
    private int accentTintColor = 0xdfffffff;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Request codes 1, 2 and 3 are the pendingRequestType values handed to requestPermissions, so
     * they map to ringtone, notification and alarm. Only the first grant result is checked, since
     * a single permission is requested. For example, code 2 with a grant calls
     * setRingtoneOfType(pendingRequestMode, TYPE_NOTIFICATION). The pending pair is cleared for
     * every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestMode = -1;
    }

    /**
     * Records the request first, because the rationale dialog and the permission callback run
     * later and need the position. Without WRITE_EXTERNAL_STORAGE it either explains or asks
     * directly, then returns, and the sound is set from onRequestPermissionsResult. With the
     * permission it maps the type and sets the sound at once. A requestType outside 1 to 3 does
     * nothing except clear the pending pair.
     */
    private void setSoundWithPermission(final int requestType, final int mode) {
        pendingRequestType = requestType;
        pendingRequestMode = mode;
        // Permission Stuff
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission, using pendingRequestType as it
                // stands at click time as the request code; any other button drops the request.
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840521_658d48cf34.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestMode = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the request, so a stale
                // position cannot be used later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestMode = -1;
                    }
                };
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    clicker,
                    cancelListener
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
            // The pending pair stays in place for the dialog or for the permission callback.
            return;
        }
        int type = 0;
        switch (requestType) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtoneOfType(mode, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneOfType(mode, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setRingtoneOfType(mode, type);
                break;
        }
        pendingRequestType = -1;
        pendingRequestMode = -1;
    }

    /**
     * Asks the PlaylistManager service to load the station's JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The filename matches the one used
     * by expandPlaylist and savePlaylist, so all three work on the same file.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist.
        Intent loadIntent = new Intent(
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.action.LOAD",
            null, this, Shoutcastradio_1599840521_658d48cf34_PlaylistManager.class);
        String filename = "Shoutcastradio_1599840521_658d48cf34_playlist.json";
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the controls, then
     * reconciles playlists: a service without tracks is given this activity's list, and a service
     * holding a matching list keeps its own instance, which this activity and its adapter then
     * adopt. That way both share one current index and one state. Finally it runs any pending
     * auto-play request.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;

                updateNowPlayingUi();

                // A service paused on this playlist starts the blinking time display.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the time while paused.
                        startProgressBlink();
                    }
                }

                // A service playlist that matches neither case below is left as it is, so playback
                // from another list is not replaced here.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no playlist yet. Give it ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // The service already holds this playlist; use its instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // autoPlayTrack comes from the launch intent. It plays only when the service
                    // is stopped, or paused on another playlist, and it is cleared either way so
                    // it runs once. For example, a service already playing track 2 of this list
                    // keeps playing, and the request is dropped.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
               // Only the flag is cleared; audioService keeps its last value.
               serviceBound = false;
            }
        };

    /**
     * On connection the service is first switched to the shared cache file, then this station's
     * own cache file is merged in, and only then does the sync task start. The task must be given
     * this activity before execute, because doInBackground reads the playlist and both service
     * fields through it.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
                cacheBound = true;
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Shoutcastradio_1599840521_658d48cf34_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Shoutcastradio_1599840521_658d48cf34.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the flag so onStop does not unbind a connection that is already gone;
                // audioCacheService keeps its last value.
                cacheBound = false;
                serviceHolder = null;
            }
        };

    /**
     * Control buttons, looked up lazily and looked up again while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView titleView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, progress updates go to the time text only.
     */
    private SeekBar seekBar;
    private TextView timeView;

    /**
     * A single reused Toast, so rapid messages replace each other's text instead of queuing
     * separate toasts.
     */
    private Toast toast = null;

    /**
     * Created during construction on the main thread, so runnables posted from lookup task
     * callbacks run on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start, from the launch intent's AutoPlayTrack extra; -1 when there is none.
     */
    private int autoPlayTrack = -1;

    /**
     * The pause button shows only when the caller reports playback and the service is playing this
     * playlist; otherwise the play button shows. For example, playing true while the service holds
     * another station's list still shows play. Buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPodcast = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPodcast) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPodcast) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatchTextColor of -1 means none is known, so the toolbar theme's text color becomes the
     * accent; if the theme attribute is missing, accentColor keeps its previous value.
     * accentTintColor is derived from the accent through the toolbar theme when one exists. The
     * accent then tints the play, pause and stop icons with SRC_IN, which replaces their color but
     * keeps their shape, and it colors the title and time text.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
                swatchTextColor = textColor;
                accentColor = textColor;
            }
        } else {
            accentColor = swatchTextColor;
        }

        accentTintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTintColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatchColor of -1 leaves the controls background unchanged. The text color is always
     * passed on, and applyToolbarColor handles -1 with its theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, index points at
     * an item, the item is not a live stream and, for ringtones, that the device passes the phone
     * check; each failure shows its own toast. On success SetRingtoneService receives the item,
     * the playlist folder and the type, and it reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int index, int type) {
        // Check that external storage is available.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones can only be set on devices with a phone.
                    if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Reached only when isNotGsmPhone() is false, which needs a
                        // TelephonyManager reporting PHONE_TYPE_NONE; notification and alarm types
                        // never reach this refusal.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved with the instance
     * state and compared against the no_track text when playback stops.
     */
    private void setTitleText(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily; nothing is shown when the layout lacks it.
     */
    private void setTimeText(final String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * The playlist's current index moves first, even when the method then returns because the
     * adapter has no item there or no service is bound yet. Otherwise the service gets this
     * playlist, and a play intent carrying TRACK_INDEX goes out through startService. Clearing
     * titleView makes the next updateNowPlayingUi write the service's title, since that method
     * only sets the title while titleView is null. When the connection flag is down, the same
     * intent binds again and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            ((AudioItem)adapter.getItem(position)) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra(
            "com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
            position);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    //---------- Track info ----------//

    private MenuItem refreshMenuItem;
    /**
     * True while the result dialog is meant to be visible; it is saved and restored, and the
     * dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Dialog contents are kept in fields so they survive recreation through onSaveInstanceState
     * and can be bound again in onPrepareDialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is in flight. It is saved as a parcelable, and when it is restored
     * onCreate treats the lookup as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the dialog's description, captured on save and applied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * View inflated for the result dialog in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Whether the refresh progress must be expanded once the options menu exists.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * URL of the last stream lookup that reported an error; a live stream with this URL skips the
     * network lookup. Volatile because the StreamInfoTask error callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * A null URL counts as not different, so an item without a URI goes straight to an empty
     * result. For example, lastBadHtml "u" and url "u" give false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A null info or the TrackInfo2.empty() instance gives only the title and no status text.
     * getSongTitle must not return null. For example, title "Song" with song title "Jazz"
     * becomes "Song", two line separators, then "Jazz".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            String description = trackInfo.getSongTitle();
            if (description.length() > 0) {
                trackInfoTitle = item.title + eol + eol + description;
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text, and the listener, peak, maximum and
            // bitrate lines follow, each after a line separator. For example, status 1, current 5,
            // unique 4, peak 9, max 100 and bitrate 128 give five lines: online, current listeners
            // formatted with 5 and 4, peak with 9, max with 100 and bitrate with 128.
            String met_bitrate_text = getString(trackInfo.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            met_bitrate_text += eol +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            met_bitrate_text += eol +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            met_bitrate_text += eol +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            met_bitrate_text += eol +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
            shoutcast = met_bitrate_text;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked on this path, so onPrepareDialog hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, so a state save in the meantime no longer
     * records a lookup in progress. The dialog work is posted to the handler: it removes the
     * progress dialog, fills the fields, resets the scroll and shows the result dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Lower-cases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.matches decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                       playlist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays a matching list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this very playlist, the current track is already
                // shared, so only the player state is copied over.
                if (servicePlaylist != newPlaylist) {
                    // Two different lists that are not the same playlist end the method here, so
                    // the service keeps its own list and the new one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it equals the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. For example, if the playing item sits at 3 in
                    // the old list and at 5 in the new one, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no position is found, index stays -1 and the new list's current index
                    // is left as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whether the lists are the same instance
                // or only the same playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no list; then nothing is copied and the list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A provisional playlist is built from the asset path and published through setCurrentPlaylist
     * before the EXPAND request starts, so getCurrentPlaylist has a value while the service works.
     * The intent carries the four track array resource ids, the shared JSON filename and a request
     * to save after expanding. The result returns as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING, and either one collapses the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Shoutcastradio_1599840521_658d48cf34_PlaylistManager.class);
        // Set the current playlist IMMEDIATELY.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.assetPath = "Shoutcastradio_1599840521_658d48cf34/radio_playlist_42";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Shoutcastradio_1599840521_658d48cf34_PlaylistManager.setCurrentPlaylist(playlist);
        String extra = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
        intent.putExtra(extra + "FILES_RES_ID",
                R.array.
                        Shoutcastradio_1599840521_658d48cf34_track_files);
        intent.putExtra(extra + "TITLES_RES_ID",
                R.array.
                        Shoutcastradio_1599840521_658d48cf34_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID",
                R.array.
                        Shoutcastradio_1599840521_658d48cf34_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID",
                R.array.
                        Shoutcastradio_1599840521_658d48cf34_track_types);

        String filename = "Shoutcastradio_1599840521_658d48cf34_playlist.json";
        intent.putExtra(extra + "FILENAME", filename);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Each entry encodes its action in the group id and the playlist position in the item id, and
     * onContextItemSelected decodes them: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. For example, a long press on row 5 with sharing on adds an entry with group 4 and id
     * 5. Nothing is added for an invalid position. A null item gets a generic header and no info
     * entry, but the sound and share entries may still appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on devices with a phone.
            if (ringtoneAllowed && isNotGsmPhone()) {
                // Reached only with the flag on and isNotGsmPhone() true, which holds unless a
                // TelephonyManager reports PHONE_TYPE_NONE.
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action. An id of -1 or an unknown
     * group goes to super; every handled group returns true, even when its checks let nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Sound entries first need permission to write system settings. Without it the
                    // request goes to requestWriteSettings, and onActivityResult resumes it
                    // through setSoundWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Sharing builds the listening text for the item, falls back to the station
                    // name when that text is empty, and sends the result as a plain-text
                    // ACTION_SEND.
                    if (shareAllowed) {
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // gettingTrackInfoItem must be set before showDialog, because the progress
                // dialog's onPrepareDialog reads it to start the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download, then play: only cacheable items that are not live streams qualify. A
                // PLAY intent for AudioService carries the position, player type 3, the playlist
                // id, the manager's action prefix, the title and a pending intent that reloads the
                // playlist file. It is wrapped in a PendingIntent and handed to the cache
                // download, to fire when the download finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(),
                            // because the system treats pending intents with the same code and
                            // equal intents as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent onCompleteIntent = new Intent(
                                    "com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null, this, AudioService.class);
                            onCompleteIntent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                                    position);
                            onCompleteIntent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                onCompleteIntent.putExtra(
                                        "com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            onCompleteIntent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599840521_658d48cf34_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                onCompleteIntent.putExtra(
                                        "com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent =
                                    Shoutcastradio_1599840521_658d48cf34_PlaylistManager.createLoadIntent(
                                            this,
                                            "Shoutcastradio_1599840521_658d48cf34_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0);
                            onCompleteIntent.putExtra(
                                    "com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this, requestCode, onCompleteIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the pending intent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String screenName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download, with the same eligibility rules, and AUTOPLAY false on the
                // intent path.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen position.
                case 14:
                case 15: {
                    playTrack(position);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the current track of this playlist while the service
                // holds it; for any other row they do nothing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Pause the player.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Stop the player.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                            playlist.matches(audioService.getPlaylist());
                        boolean refresh = false;
                        // For the current track the service's position is reset as well. In
                        // both branches the saved progress for the track's URI is reset to 0
                        // through the cache service, when one is bound.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                            // Reset the player.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String trackUri = playlist.getUri(position);
                                audioCacheService.setProgress(trackUri, 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            String trackUri = playlist.getUri(position);
                            audioCacheService.setProgress(trackUri, 0);
                            refresh = true;
                        }
                        // Rows are redrawn only when one of the branches above reset something.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy of the item, either directly through the bound service
                // or with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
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

    //---------- Refresh action ----------//

    private void expandRefreshAction() {
        // If the menu item exists, its action view is expanded now and no deferred flag is kept;
        // otherwise showProgress asks onCreateOptionsMenu to expand it when the menu is built.
        boolean action = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            action = false;
        }
        showProgress = action;
    }

    /**
     * Collapses the action view when it exists and drops any deferred expansion.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    //---------- Playlist manager event receiver ----------//

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        /**
         * Handles PlaylistManager broadcasts. isServicePlaylist is computed before the playlist
         * field is replaced, so it compares the service's list with the old one. A service with no
         * list, or one playing a copy matching the old list, is given the new list; other cases
         * depend on syncServicePlaylist alone. Loaded and expanded lists both get repeat OFF and
         * the saved shuffle mode before they are synced and shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isServicePlaylist = audioService != null &&
                           (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(
                                    playlist));
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist aPlaylist = Shoutcastradio_1599840521_658d48cf34_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field itself is passed, so the identity check inside syncServicePlaylist
                    // compares the service's list with the new instance.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved back right away; the expanded path relies on its
                    // SAVE_AFTER_EXPANDING request instead.
                    savePlaylist();
                    // If the audio service has no playlist or plays this one, give it the new one.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Blink the time while paused.
                            startProgressBlink();
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is expanded from its sources
                // instead.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist aPlaylist = Shoutcastradio_1599840521_658d48cf34_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // If the audio service has no playlist or plays this one, give it the new one.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is collapsed even when no expanded playlist was available.
                collapseRefreshAction();
            }
            else
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra =
                        intent.getStringExtra(
                                "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string. Only ERROR_EXPANDING has an effect: it ends the
                    // refresh progress started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //---------- Ringtone Receiver ----------//

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error actions; both are
         * received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else
                if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
                    // Nothing to do.
                }
        }
    }

    /**
     * True when no TelephonyManager is available or the reported phone type is anything other than
     * PHONE_TYPE_NONE; false only for a device that reports no phone radio.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Null views are ignored, and play, pause and stop need a bound service. Play hands the
     * service this playlist and passes the playlist's current index, or 0 when there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // this playlist's current index moves and the rows are redrawn, with no playback.
                // Without a playlist a toast explains.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode from
                // getPlayMode.
                Playlist.ShuffleMode mode = getPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, counting a
                // missing playlist or mode as OFF; each step shows its own toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Last title text set, kept even without a view; it is saved with the instance state and
     * compared with the no_track text.
     */
    private String statusText;

    /**
     * Each BlinkTimer tick applies progressVisible to the time view and then flips it. Starting
     * from false, the first tick hides the time, the second shows it, and so on; ticks before the
     * time view is looked up change nothing.
     */
    private BlinkTimer progressHider =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {

                if (timeView != null) {
                    timeView.setVisibility(progressVisible
                        ? View.VISIBLE : View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
            }
        });

    private boolean progressVisible = false;

    /**
     * Stops the blinking and forces the time visible, so a pause that ends on a hidden tick does
     * not leave it invisible. Both steps need the time view to have been looked up.
     */
    private void stopProgressBlink() {
        if (progressHider != null && timeView != null) {
            progressHider.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressBlink() {
        if (progressHider != null) {
            progressHider.start();
        }
    }

    /**
     * Shows the service position on the seek bar and in the time text, or "0:00" when the position
     * is -1. It reposts itself every 1000 ms only while the service reports playing, so the loop
     * ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the service's local broadcasts. Every action is ignored unless the service is
     * playing this playlist, so playback of another list does not touch these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra(
                    "com.mivorio.dev241078.app226678.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the service's title and the pause button, and resets the
                    // progress to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing refreshes the whole now-playing area and ends any blinking left from
                    // a pause.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    }
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else
            if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A non-empty text is blanked while the
                // service is stopped and the current title is anything other than no_track,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else
            if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }
            else
            if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves the title as it is.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs on the AsyncTask background thread to reconcile the cache index with the playlist.
     * Complete or downloaded entries are checked against files on disk, queued entries may start
     * downloading, stale playing entries are stopped, and the service's current item gets its live
     * state. The result tells onPostExecute whether anything changed. The activity field must be
     * set before execute, since all state is read through it.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, String, Boolean> {
        Shoutcastradio_1599840521_658d48cf34 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean saveCacheIndex = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache is disabled, fileExists stays false, so every complete entry is
                // marked incomplete and every DOWNLOADED entry is reset to NONE.
                boolean cleanup = CachePrefs.isCacheEnabled();
                boolean queue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean remoteMatchesLocal = activity.playlist.matches(
                        activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of the service's current item.
                    AudioItem remoteItem = remoteMatchesLocal ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so cancel(true) from onStop ends the loop early;
                        // changes already made stay in the cache service.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isRemoteItem = item.isSameAs(remoteItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    // A file counts as present only when the cache is enabled and
                                    // the entry has a non-empty fileName that resolves through
                                    // getFilePath to an existing file. If the file is not present,
                                    // a complete entry is marked incomplete.
                                    if (cleanup) {
                                            fileExists =
                                                activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        saveCacheIndex = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not complete is promoted to
                                    // complete when its file exists, and reset to NONE when it
                                    // does not.
                                    boolean fileExists = false;
                                    if (cleanup) {
                                        fileExists =
                                                activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                        saveCacheIndex = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        saveCacheIndex = true;
                                    }
                                }
                                // Queued entries start downloading only with auto download enabled
                                // and the item is cacheable and not a live stream. A queued entry
                                // is never also switched to STOPPED, because the two branches
                                // exclude each other.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                // Mark items that are no longer being played as stopped.
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                              state == CacheItem.CacheState.STREAMING) &&
                                             (!remoteMatchesLocal || !isRemoteItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    saveCacheIndex = true;
                                }
                            }
                            // Runs whether or not the item has a cache entry. The service's
                            // current item becomes STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service changes nothing.
                            if (remoteMatchesLocal && isRemoteItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setState(uri,
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    saveCacheIndex = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    saveCacheIndex = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no download or playback
                    // state is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (cleanup) {
                                        fileExists =
                                                activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        saveCacheIndex = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cleanup) {
                                        fileExists =
                                                activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                        saveCacheIndex = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        saveCacheIndex = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return saveCacheIndex;
        }

        /**
         * A cancelled task skips the redraw; otherwise rows are redrawn only when some entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
            if (result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback there.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, then obtains the
     * playlist. When the PlaylistManager is not already loading, an expandable playlist is loaded
     * from its saved file, and any other playlist is built at once from the station's resource
     * arrays and shown. When it is loading, only the refresh action state is derived, and the
     * result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
            LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Shoutcastradio_1599840521_658d48cf34_activity_title);

        ViewStub musicControlsStub =
            (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is filled with the radio controls layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the list that its size does not depend on the adapter contents, which lets
        // RecyclerView skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore UI state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending lookup restored from state counts like a showing dialog when the load age
            // is chosen below.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
                setTitleText(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The launch intent may ask to auto-play a track; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Shoutcastradio_1599840521_658d48cf34_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.
                            Shoutcastradio_1599840521_658d48cf34_track_types,
                    R.array.
                            Shoutcastradio_1599840521_658d48cf34_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep a refresh item. The load below uses a max age of 0
                // when the track info dialog was showing or a lookup was pending, and 86400000 ms
                // (24 hours) otherwise.
                needRefreshAction = true;
                // The playlist needs to be loaded.
                loadPlaylist(showingTrackInfo || trackInfoPending ?
                        0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously, with the same asset path,
                // modes and id that expandPlaylist uses plus the four track arrays, and are shown
                // at once.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.assetPath = "Shoutcastradio_1599840521_658d48cf34/radio_playlist_42";
                builder = builder.fromResources(this,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_files,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_titles,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_descriptions,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during loading the flag is derived here; after recreation it was
            // already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_types,
                        R.array.
                                Shoutcastradio_1599840521_658d48cf34_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A refresh already in progress shows its progress again.
            if (Shoutcastradio_1599840521_658d48cf34_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the accent come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Creates each managed dialog once, and the same instance is reused until removeDialog. The
     * result dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill; its OK
     * button and cancel clear showingTrackInfo, so the state is no longer saved as showing. The
     * progress dialog's cancel stops the running lookup, forgets the item and removes the dialog,
     * but only when a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides one heading/line/text group of the track info dialog; returns the text view when shown.
    private TextView bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        // A null or empty value hides the heading, line and text; for example "" hides all three
        // and returns null. Views missing from the layout are skipped.
        boolean show = value != null && value.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (show) {
                textView.setText(value);
            }
            textView.setVisibility(visibility);
        }
        return show ? textView : null;
    }

    /**
     * Runs on every showDialog. For the result dialog it binds the stored fields, uses
     * track_has_no_title for an empty title, and restores the description's scroll after layout
     * through post. For the progress dialog it starts the lookup for gettingTrackInfoItem by item
     * kind: StreamInfoTask for live streams, AssetInfoTask for assets and RemoteInfoTask for
     * anything else. With no item it posts removeDialog, so the progress dialog goes away.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                TextView descriptionText = bindTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);
                if (descriptionText != null) {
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
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL last reported an error skips the network and shows
                    // empty info at once, which gives a dialog with only the title and
                    // description.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only records the failing URL, so the next request for it is
                                // answered without a lookup.
                                lastBadHtml = url;
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // Shared by the asset and remote lookups. Missing info or an empty title falls
                // back to the item's title; a null info also blanks album, artist and year, while
                // a non-null info passes its values as they are.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths are resolved against playlist.folder. For example, folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while an empty or null
                        // folder opens "a.mp3" directly. A missing playlist counts as no folder.
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears, filled by
                        // fillTrackInfo with no info, so it holds just the item's title and
                        // description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning from the write-settings screen, the request resumes only when permission was
     * granted and both pending values are set. It then goes through setSoundWithPermission, which
     * may still ask for storage permission. A denial drops the request, and every code is also
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestMode != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestMode);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestMode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; the version check guards the API 23 call, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Marks that a configuration change is retaining this instance, before delegating to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the keys that onCreate reads back; they must match exactly, including "LastBad7Html".
     * The dialog scroll is captured only while the result dialog is showing and its view exists;
     * otherwise onCreate reads the default 0. The pending lookup item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (trackInfoView != null && showingTrackInfo) {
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

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each start refreshes the player type from preferences, binds the audio service unless it is
     * bound or a bind is pending, binds the cache service, registers the receivers and refreshes
     * the controls. updateNowPlayingUi does nothing while audioService is null, and
     * onServiceConnected calls it again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra(
                "com.mivorio.dev241078.app226678.extra.PLAYER_TYPE",
                3);
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag check; its connection callback
        // sets cacheBound, which onStop uses to decide whether to unbind.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop clears the field
        // after unregistering (the playlist receiver's once a playlist is set). This gives at most
        // one registration of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(
                "android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Only expandable playlists react. The ad is refreshed, and the manager's recorded status
     * picks the action: EXPANDED expands again, and SAVED loads the saved file with a max age of
     * 86400000 ms (24 hours). Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ad.
            AdManager.refresh();
            final PlaylistStatus status = Shoutcastradio_1599840521_658d48cf34_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is written only while titleView is
     * null, which holds on first use and after playTrack or onStop cleared it. The time shows the
     * position, or "0:00" for -1 or when there is no track. A playing service starts the 1000 ms
     * progress updater, and the buttons follow isPlaying.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                           TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Keep the timer going.
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this activity's playlist through setCurrentPlaylist before starting SAVE, so the
     * manager holds this instance as its current playlist when the request is sent; the
     * PLAYLIST_SAVED reply is received and ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840521_658d48cf34_PlaylistManager.class);
        String filename = "Shoutcastradio_1599840521_658d48cf34_playlist.json";
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        Shoutcastradio_1599840521_658d48cf34_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the audio and ringtone receivers. titleView and
     * seekBar are cleared, so the next start looks them up again and rewrites the title. The
     * refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the list once it is loaded
        if (playlistExpandable && playlist != null) {
            if (!Shoutcastradio_1599840521_658d48cf34_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the background thread; doInBackground also checks isCancelled
        // for each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Cancels any lookup, drops the service reference, stops the blink timer and unregisters the
     * playlist receiver that onStop keeps while no playlist has arrived.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        progressHider.stop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the content ad again into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the list position and the playback state each time the activity leaves the
     * foreground, then clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //---------- Options and menus ----------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the radio menu. The share item is pinned to the action bar or removed,
        // depending on showShareAction. The refresh item is kept only when needRefreshAction
        // holds, and its reference is kept for expand and collapse; a deferred showProgress
        // expands it now. Otherwise the reference is cleared, so later refresh calls only touch
        // the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the mode on this activity's playlist and on the service's, which may be the same
     * object, then commits the enum name under PLAYLIST_MODE, where getPlayMode reads it. A null
     * or empty message shows no toast, which is how the menu choices call it.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist playlist = null;
        if (Shoutcastradio_1599840521_658d48cf34.this.playlist != null) {
            Shoutcastradio_1599840521_658d48cf34.this.playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlayMode sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to this playlist directly, and
     * is committed under REPEAT_MODE; toasts follow the same rule as in setPlayMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (Shoutcastradio_1599840521_658d48cf34.this.playlist != null) {
            Shoutcastradio_1599840521_658d48cf34.this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns true for handled items and otherwise defers to super. The repeat items need a
     * playlist; without one they are not accepted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean accepted = false;
        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                accepted = true;
                break;
            }
            // Saves the scroll position before expanding, since the expanded list goes through
            // refreshList, which restores that position.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                accepted = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    accepted = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    accepted = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    accepted = true;
                }
                break;
            }
            // The service's current title is preferred unless it is the no-track text, and the
            // item's URI is added when isRemote() is true. Without a service track, the playlist's
            // current item is used. The station name is the last fallback.
            case R.id.share: {
                // For example, service title "Song" with a remote current item whose URI is "u"
                // gives the listening_to text for "Song", a space, then "u".
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        StationNames.getName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                accepted = true;
                break;
            }
            // The shuffle items change the mode without a toast.
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stops the service if one is bound; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                accepted = true;
                break;
            }
            default:
                break;
        }
        return accepted || super.onOptionsItemSelected(item);
    }

    //---------- External storage utility ----------//

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting sounds.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //---------- Permission dialogs ----------//

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clicker,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant;
        // cancelling runs cancelListener.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clicker);
        builder.setNegativeButton(android.R.string.cancel, clicker);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void requestWriteSettings(final int requestType, final int mode) {
        // Stores the pending request, then offers the system screen for this package's
        // write-settings permission, whose result comes back to onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS. Declining or cancelling drops the request.
        pendingRequestType = requestType;
        pendingRequestMode = mode;
        DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestMode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestMode = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            clicker,
            cancelListener);
    }

    //---------- Serialization ----------//

    private SharedPreferences getPrefs() {
        // A single private preferences file shared by getPlayMode, setPlayMode and setRepeatMode.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity",
            Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getPlayMode() {
        // A saved name wins, and it must be a ShuffleMode constant, since valueOf throws
        // otherwise. Without one, the playlist's mode, then the service's, then SEQUENTIAL is
        // used. For example, no saved mode and no playlist but a bound service return the
        // service's mode.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    void restoreScrollPosition() {
        // getPreferences gives a file private to this activity class, separate from getPrefs; a
        // missing listIndex scrolls to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and 0 is stored instead. The playlist's
            // playback state and current index are saved with it, so playbackState must be set
            // whenever a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity for its first three parameters, and
     * afterwards only swaps in the current playlist. The saved scroll position is then restored.
     * With both a playlist and a service present, any pending auto-play request is then handled.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                R.layout.audio_list_row_shoutcastradio_1599840521_658d48cf34));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the service is stopped, or when it is paused on another
        // playlist. The request is consumed whether or not playback started.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    //---------- Analytics ----------//

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840521_658d48cf34_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
