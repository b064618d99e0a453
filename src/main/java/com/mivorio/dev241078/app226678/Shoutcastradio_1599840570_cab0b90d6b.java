/*
 * Drives an Android screen that lists a radio playlist in a RecyclerView and controls playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist in place from resource arrays or asks the playlist manager service to load
 * or expand it; the result comes back as a local broadcast to PlaylistManagerReceiver, which
 * adopts it and reconciles it with the service's own playlist. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. Context
 * menu choices start and stop tracks, manage cached downloads, share text and set sounds, which
 * first pass through write-settings and storage permission steps. Shared fields such as
 * pendingType, pendingTrackIndex and pendingItem carry a request across dialogs and permission
 * results.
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

import com.mivorio.dev241078.app226678.CacheItem.CacheState;
import com.mivorio.dev241078.app226678.Playlist.AdvanceMode;
import com.mivorio.dev241078.app226678.Playlist.ExpandMode;
import com.mivorio.dev241078.app226678.Playlist.RepeatMode;
import com.mivorio.dev241078.app226678.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1599840570_cab0b90d6b
extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Background colour of the music controls, set by onToolbarSwatchReady when the swatch is not
     * -1.
     */
    private int swatchColor;
    /**
     * Starts at -1; onCreate replaces -1 with StationNames.getDefaultIndex, and both share paths
     * pass it to StationNames.getName to build fallback text.
     */
    int accentColor = -1;

    /**
     * Ringtone request code (1, 2 or 3) waiting for a permission answer; -1 means nothing is
     * pending. Dialog exits, activity results and permission results reset it together with
     * pendingTrackIndex.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, read back in onActivityResult and
     * onRequestPermissionsResult; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType
        playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast on the first message and then reused, so later messages go
     * through the same Toast.
     */
    private Toast toast = null;
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Starting text colour of the toolbar controls; applyToolbarColors replaces both colours
     * before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * decides whether playTrackAt must bind and whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is issued and cleared only in onStop, so onStart does not
     * issue a second bind while the first is still connecting.
     */
    private boolean bindPending = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu offers and which
     * selections onContextItemSelected acts on; with these values only share appears. shareInMenu
     * decides in onCreateOptionsMenu whether share is an always-shown action or is removed.
     */
    private boolean
        ringtoneEnabled = false,
        notificationEnabled = false,
        alarmEnabled = false,
        shareEnabled = true,
        shareInMenu = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * startRefreshAnimation uses null to defer the animation.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it then. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item when true; set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Toggled by blinkHelper's runnable to alternate the time view between visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * The playlist shown in the list; replaced by load and expand broadcasts, and by the service's
     * own instance when onServiceConnected finds it is the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText, kept even when no title view exists; saved across
     * recreation and compared with the no_track string by the audio receiver.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retaining;
    /**
     * Asks for track 0 to be played once the playlist and the service are both available; cleared
     * after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or updateAdapter first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private com.mivorio.dev241078.app226678.CacheConnection cacheHandle;
    /**
     * Background pass that reconciles cache records with the playlist; started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker
        parentChecker = new ParentChecker();

    /**
     * True when Playlist.isExpandable accepts the track resource arrays; such playlists go through
     * the playlist manager service, others are built in place in onCreate. Saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Asks the playlist manager service to load the saved JSON file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
     * playlist instead. Callers pass 86400000 ms, that is 24 hours, or 0 while track info is being
     * shown.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent(
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840570_cab0b90d6b_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base load runs first, then the content ad is placed into contentAdLayout, the same
        // container onCreate fills.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * From API 23 on, writing system settings is a runtime grant checked with
     * Settings.System.canWrite; on older releases the check is skipped and true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this one, whether or
     * not audio is playing; false when either side is null.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the request first, because the answer comes back later through onActivityResult with
     * request code 50, which replays setAsRingtoneOrSound with these stored values.
     */
    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The same listener serves both buttons, so which decides the outcome; only
                    // the positive button keeps the pending values alive.
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the system settings screen open on this app's
                            // own write-settings toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                            // Request code 50 is the one onActivityResult looks for before
                            // resuming the pending request.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                // Dismissing the dialog without a button counts as a refusal and drops the pending
                // request.
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One OnClickListener handles both buttons, so callers must branch on the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onPosNegClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onPosNegClickListener)
            .setNegativeButton(android.R.string.cancel, onPosNegClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE count as having no telephony; a missing
     * TelephonyManager counts as having it. Used to hide the ringtone entry and to refuse ringtone
     * type 1 in startSetRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (null == manager) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for Environment.MEDIA_MOUNTED; read-only mounts and every other state give false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Exactly one of play and pause ends up visible. Play shows when nothing plays or the service
     * is on another playlist; for example, isPlaying true while the service plays a different
     * playlist still shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playShowing = !isPlaying || !isCurrentPlaylistPlaying();

        ImageButton
            imageButton = null;

        // The buttons are looked up once and cached in fields; a missing view leaves the field
        // null and that button is simply skipped.
        if(null == playButton)
        {
            imageButton = (ImageButton)findViewById(R.id.play);
            if(null != imageButton)
            {
                playButton = imageButton;
            }
        }
        if(null != playButton)
        {
            if(playShowing)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        imageButton = null;

        if(null == pauseButton)
        {
            imageButton = (ImageButton)findViewById(R.id.pause);
            if(null != imageButton)
            {
                pauseButton = imageButton;
            }
        }
        if(null != pauseButton)
        {
            if(!playShowing)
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
     * Takes the ringtone types 1, 2 and 4 passed to startSetRingtone, not the menu codes 1, 2 and
     * 3; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int id;
        switch(type)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    // Request codes 1, 2 and 3 stand for the ringtone types 1, 2 and 4.
    private void setAsRingtoneOrSound(int type, int trackIndex)
    {
        // The request is recorded before the permission check, because the rationale dialog and
        // the permission reply finish asynchronously and read these fields back.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, an explaining dialog comes first and only
            // its OK button sends the actual permission request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPosNegClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read at click time, so the request code matches
                                // whatever request is still recorded when the user answers.
                                int permissionType = pendingType;
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840570_cab0b90d6b.this,
                                    new String[]
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onPosNegClickListener, onCancelListener);
            }
            else
            {
                // No rationale due: the request goes straight out, with the menu code as request
                // code so onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this,
                    new String[]
                        {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        }
        else
        {
            // Permission already held: the sound is set at once, and values other than 1, 2 and 3
            // start nothing.
            switch(type)
            {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
            }
            // The work was started synchronously, so nothing is left pending.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, non-null item, not
     * a live stream, and telephony for ringtones; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int index, int type)
    {
        boolean mounted = isExternalStorageMounted();
        if(mounted)
        {
            if(null != playlist)
            {
                AudioItem audioItem = null;

                if(playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if(null != audioItem)
                {
                    if(!audioItem.type.isLiveStream())
                    {
                        final boolean telephony = hasTelephony();

                        // Only the ringtone type 1 needs telephony; notification (2) and alarm (4)
                        // sounds are set on any device.
                        if(telephony || type != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass an unset string.
     */
    private void showToast(String message)
    {
        if(null != message && message.length() > 0)
        {
            if(null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means taking the text colour of the toolbar theme; if that theme
     * attribute resolves to 0 the previous primaryColor stays. secondaryColor starts equal to
     * primaryColor and then takes the theme's accent when the theme exists.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if(-1 == primaryColor)
        {
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(0 != resourceId)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(0 != resourceId)
        {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), this.primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps and their
        // colour becomes primaryColor; title and time text take the same colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(null != imageView)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(null != imageView)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(null != textView)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(null != textView)
        {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if(null != imageView)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Connection for AudioService; the service object comes out of the binder's serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The UI is synced first, so the title, time and buttons reflect the service as it
            // stands before the playlists are reconciled.
            syncPlaybackUi();
            // A paused service on this playlist stops the time display from blinking.
            if(null != audioService && isCurrentPlaylistPlaying())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(null != blinkHelper)
                    {
                        blinkHelper.stop();
                    }
                }
            }
            if(null != playlist && null != audioService)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this one. A same playlist makes
                // the activity adopt the service's instance and give it to the adapter, so both
                // sides share the current index and state. A different playlist is left playing
                // untouched.
                if(null == servicePlaylist || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Every hand-off to the service in this activity sets playerType to 3, the
                    // same value sent as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same autoplay rule as updateAdapter for an explicit track: it plays only when
                // the service is stopped, or paused on another playlist, and the request is
                // dropped either way.
                if(autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored; any other row starts its track through playTrackAt.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the row position as its item id and a group id naming the action;
        // onContextItemSelected reads both back. No entries are added for an invalid position.
        if(null != playlist && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(null != audioItem)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item the menu gets a generic title and no track info entry, but the
                // enabled sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter at the same
     * index. Without an item or a bound service nothing plays, though the index has already moved.
     */
    private void playTrackAt(int index)
    {
        if(null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(null != adapter)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if(null != item && null != audioService)
        {
            // startService makes the service a started one with the PLAY action and TRACK_INDEX
            // extra, beyond any binding this activity holds.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next syncPlaybackUi look the view up again and write
            // the new now-playing text, since it writes the title only when titleView is null.
            titleView = null;
            // If not yet bound, binding with flag 1 (BIND_AUTO_CREATE) lets onServiceConnected
            // sync the UI later; otherwise the UI is synced right away.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, 1);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    private void setTitleText(String text)
    {
        // The text is stored even when the view is missing, so saved state and the receiver's
        // comparisons still see it.
        statusText = text;

        if(null == titleView)
        {
            TextView trackView = (TextView)findViewById(R.id.track_title);
            if(null != trackView)
            {
                titleView = trackView;
            }
        }

        if(null != titleView)
        {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        // The local variable shadows the field; the found view is cached into this.timeView for
        // later calls.
        if(null == timeView)
        {
            TextView timeView = (TextView)findViewById(R.id.time_current);
            if(null != timeView)
            {
                this.timeView = timeView;
            }
        }
        if(null != this.timeView)
        {
            this.timeView.setText(text);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. Pending autoplay
     * runs only when the service is stopped, or is paused on a different playlist, so a paused track
     * of this same playlist is not restarted. The autoplay flags are cleared even when playback
     * doesn't start.
     */
    private void updateAdapter()
    {
        // Returns early before onCreate has set up the list.
        if(null == recyclerView)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840570_cab0b90d6b));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll index is applied after the adapter holds the new playlist.
        restoreScrollPosition();

        if(null != playlist && null != audioService)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A shared preferences file opened with mode 0 (MODE_PRIVATE), holding the shuffle and repeat
     * choices for this screen.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
        return settings;
    }

    /**
     * Precedence is the saved PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved "SHUFFLE" wins even if the playlist says SEQUENTIAL; a saved name that
     * is no ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = (null != savedMode) ? ShuffleMode.valueOf(savedMode) : null;
        if(null == mode)
        {
            if(null != playlist)
            {
                mode = playlist.shuffleMode;
            }
            else if(null != audioService)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toast)
    {
        // Both the activity's and the service's playlist get the mode, which covers the case where
        // they are different instances; after onServiceConnected they may be the same object.
        if(null != playlist)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if(null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if(null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(null != editor)
            {
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and show no toast; the shuffle button passes a message.
        if(null != toast && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toast)
    {
        // The service gets the mode through its setter, the activity's playlist through its field,
        // and the choice is stored under REPEAT_MODE.
        if(null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if(null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(null != toast && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void restoreScrollPosition()
    {
        // Reads from this activity's own preferences (getPreferences), a different file from
        // getAudioPreferences; with nothing saved the list scrolls to 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if(null != pref)
        {
            int index = pref.getInt("listIndex", 0);

            if(null != layoutManager)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if(null != layoutManager)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(-1 == firstVisibleItem)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(null != pref)
            {
                SharedPreferences.Editor editor = pref.edit();
                if(null != editor)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Playback state and current index are stored next to the scroll position.
                    if(null != playlist)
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
     * Builds "title (artist, album, year)" with empty parts left out, then the URI for remote
     * items; for example title "Song", artist "A", empty album and year "1999" gives "Song (A,
     * 1999)". Without a title only the URI is used. The text is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();
        String
            artist = null,
            album = null,
            year = null;
        if(null != item)
        {
            if(null != item.title && item.title.length() > 0)
            {
                sb.append(item.title);

                artist = null != item.artist ? item.artist : "";
                album = null != item.album ? item.album : "";
                year = null != item.year ? item.year : "";
                boolean hasArtist = artist.length() > 0;
                boolean hasAlbum = album.length() > 0;
                boolean hasYear = year.length() > 0;
                // The brackets appear only when at least one of artist, album or year is
                // non-empty.
                if(hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");

                    // lastUsed decides whether a ", " separator is needed before the next part.
                    boolean lastUsed = false;
                    if(hasArtist)
                    {
                        sb.append(artist);
                        lastUsed = true;
                    }

                    if(hasAlbum)
                    {
                        if(lastUsed)
                        {
                            sb.append(", ");
                        }
                        sb.append(album);
                        lastUsed = true;
                    }

                    if(hasYear)
                    {
                        if(lastUsed)
                        {
                            sb.append(", ");
                        }
                        sb.append(year);
                    }

                    sb.append(")");
                }
                // Remote items get their URI appended after a space.
                if(item.isRemote())
                {
                    CharSequence url = item.uri;
                    boolean noneYet = sb.length() == 0;
                    if(noneYet)
                    {
                        sb.append(url);
                    }
                    else
                    {
                        sb.append(" ");
                        sb.append(url);
                    }
                }
            }
            else
            {
                // A titleless item shows its URI alone, remote or not, and nothing when the URI is
                // empty.
                if(null != item.uri && item.uri.length() > 0)
                {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50 from requestWriteSettings is handled; every code still reaches
        // super afterwards.
        if(50 == requestCode)
        {
            if(canWriteSettings())
            {
                // With the grant given, the recorded request resumes into the storage permission
                // step; a half-recorded request with one value at -1 is dropped silently.
                if(-1 != pendingType && -1 != pendingTrackIndex)
                {
                    setAsRingtoneOrSound(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored; unknown ids fall through every branch and do nothing.
        if(null == view)
        {
            return;
        }

        int id = view.getId();
        if(id == R.id.play)
        {
            if(null != audioService)
            {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(null != audioService)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(null != audioService)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list redraws, without starting
            // playback.
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(null != playlist)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // only the local cursor moves with AdvanceMode.MANUAL.
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(null != playlist)
            {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes, based on the effective mode from getShuffleMode
            // rather than only the playlist field.
            if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first press gives ONE_TRACK.
            RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : RepeatMode.OFF;
            switch(repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Group ids are the ones given to the items in onCreateItemContextMenu and the list rows.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if(-1 == itemId)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId)
        {
            // Track info: the item is stored in pendingItem and the progress dialog shown;
            // onPrepareDialog then starts the fetch for it.
            case 6:
            {
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(null != audioItem)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            }
            // Each sound type needs write-settings access first on API 23 and above; without it
            // requestWriteSettings asks and onActivityResult resumes. The alarm path passes menu
            // code 3, which becomes type 4 later.
            case 1:
            {
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsRingtoneOrSound(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsRingtoneOrSound(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsRingtoneOrSound(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Shares the item's built text through an ACTION_SEND chooser-less intent; with no
            // playlist or no item a toast appears and no intent starts.
            case 4:
            {
                if(shareEnabled)
                {
                    Intent intent = null;
                    if(null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(null != audioItem)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if(null != intent)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play, only for downloadable items that are not live streams. A play
            // PendingIntent carrying the track, player type, playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the playlist file goes with the download
            // request.
            case 11:
            {
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes from RequestCodes.next() tell these PendingIntents apart;
                        // with flag 0 an existing PendingIntent that matches would be returned
                        // with its old extras, since extras are not part of the match.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if(null != currentPlaylist)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.getActionPrefix());
                        if(null != title && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840570_cab0b90d6b_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(null != pendingPlay)
                        {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if(null != cacheService)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false; same bound or unbound split as above.
            case 12:
            {
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(null == cacheService)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
            {
                if(null != playlist && null != cacheService)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(null != audioItem)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the selected row.
            case 14:
            case 15:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track on this same
            // playlist; other rows are ignored.
            case 16:
            {
                if(null != audioService && null != playlist
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if(null != audioService && null != playlist
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resetting progress rewinds the service too when the row is its current track; for
            // other rows only the cached progress is set to 0, which needs the cache service. The
            // list redraws only when something changed.
            case 18:
            {
                if(null != audioService && null != playlist)
                {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if(null != cacheService)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if(null != cacheService)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent.
            case 19:
            {
                if(null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(null != audioItem)
                    {
                        if(null == cacheService)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their checks made them do nothing.
        return true;
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed by the manager's saved
        // status: EXPANDED expands again, SAVED reloads with a 24-hour max age, and other states
        // do nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state = Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.readStatus(this);
            if(PlaylistStatus.EXPANDED == state)
            {
                expandPlaylist();
            }
            else if(PlaylistStatus.SAVED == state)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved so an unfinished track info request is resumed after recreation.
        if(pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // stored value is saved as is.
        if(trackInfoShowing && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840570_cab0b90d6b_activity_title);

        // The controls stub is inflated with the radio_controls layout; NO_ID lets the inflated
        // layout keep its own id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(null != viewStub)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if(null == inflated)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are looked up once, cached and given this activity as click
        // listener.
        ImageButton
            imageButton = null;

        if(null == playButton)
        {
            imageButton = (ImageButton)findViewById(R.id.play);
            if(null != imageButton)
            {
                playButton = imageButton;
            }
        }
        if(null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        imageButton = null;

        if(null == pauseButton)
        {
            imageButton = (ImageButton)findViewById(R.id.pause);
            if(null != imageButton)
            {
                pauseButton = imageButton;
            }
        }
        if(null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        imageButton = null;

        if(null == stopButton)
        {
            imageButton = (ImageButton)findViewById(R.id.stop);
            if(null != imageButton)
            {
                stopButton = imageButton;
            }
        }
        if(null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset accent (-1) is replaced by the default index.
        if(-1 == accentColor)
        {
            accentColor = StationNames.getDefaultIndex(this);
        }

        boolean showingTrackInfo = false;

        if(null != savedInstanceState)
        {
            // Restoring state: a saved pendingItem also counts as showing track info, which later
            // makes the playlist load use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is written back to the title view at once.
            if(null != statusText)
            {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(null != intent)
        {
            // The autoplay track comes from the launching intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no load is already running, an expandable playlist is loaded through the manager,
        // while any other playlist is built synchronously from the resource arrays with AUTOMATIC
        // expansion, the saved shuffle mode, repeat OFF and the class name as id.
        if(!Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840570_cab0b90d6b_track_types, R.array.Shoutcastradio_1599840570_cab0b90d6b_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // Max age 0 while track info is showing, otherwise 86400000 ms, that is 24 hours.
                loadPlaylist(showingTrackInfo || trackInfoShowing ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.assetPath = "Shoutcastradio_1599840570_cab0b90d6b/radio_playlist_44";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                    R.array.Shoutcastradio_1599840570_cab0b90d6b_track_files,
                    R.array.Shoutcastradio_1599840570_cab0b90d6b_track_titles,
                    R.array.Shoutcastradio_1599840570_cab0b90d6b_track_descriptions,
                    R.array.Shoutcastradio_1599840570_cab0b90d6b_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                // The adapter is set at once; if the service is not connected yet, autoplay waits
                // for onServiceConnected.
                updateAdapter();
            }
        }
        else
        {
            // A load is already running: a fresh start works out the flags, while a recreated
            // activity keeps the restored ones. A running expansion restarts the refresh
            // animation, which is deferred until the menu exists.
            if(null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840570_cab0b90d6b_track_types, R.array.Shoutcastradio_1599840570_cab0b90d6b_track_files);
                refreshNeeded = playlistExpandable;
            }

            if(Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    // Request codes 1, 2 and 3 stand for the ringtone types 1, 2 and 4.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The track comes from pendingTrackIndex, recorded before the request; a denial or an
        // empty result array, as for a cancelled request, starts nothing.
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared for every request code, whatever the outcome.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, before the activity may be stopped or
        // destroyed.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // A swatch of -1 leaves the control background as it is; the primary colour still goes to
        // applyToolbarColors, where -1 means theme colours.
        if(swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(null != controlLayout)
            {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * The START action with player type 3 is bound only when no bind is done or in flight. Each
     * receiver is registered once, guarded by its null check, and unregistered in onStop (the
     * playlist one once there is a playlist).
     * syncPlaybackUi runs last, so an already bound service is reflected at once.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is reread each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        // The cache service is bound on every start with BIND_AUTO_CREATE; cacheBound is set only
        // once its connection arrives.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(null == audioReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(null != audioReceiver)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(null != ringtoneReceiver)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(null != playlistReceiver)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while titleView is
     * null, a missing position (-1) shows "0:00", and while playing progressUpdater is posted to
     * run after 1000 ms.
     */
    private void syncPlaybackUi()
    {
        if(null != audioService && isCurrentPlaylistPlaying())
        {
            if(audioService.hasTrack())
            {
                if(null == titleView)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String txt = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setTimeText(txt);

                if(audioService.isPlaying())
                {
                    if(null != timeView)
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // The buttons follow the service's playing state, without the blink changes the audio
            // receiver applies.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && null != playlist && !Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if(null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Kept registered while the playlist is still loading, so its result is not missed.
        if(null != playlistReceiver && null != playlist)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next sync looks them up again and rewrites the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track info task and drops the references that outlive this instance.
        if(null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        // Unregisters the playlist receiver that onStop left in place while no playlist had
        // arrived.
        if(null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599840570_cab0b90d6b_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Overrides the base hook with an empty body, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch(item.getItemId())
        {
            // Refresh saves the scroll position, then asks the manager to rebuild the playlist and
            // starts the animation.
            case R.id.refresh:
            {
                processed = true;

                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                processed = true;

                String text = "";
                // Share prefers the service's now-playing text, dropped when empty or equal to
                // no_track, then adds the URI of a remote item; without a service track it uses
                // the local current item, and the station name is the last fallback.
                if(null != audioService && audioService.hasTrack())
                {
                    String s = audioService.getNowPlayingText();
                    if(null == s || s.length() == 0 || s.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
                    else
                    {
                        s = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(null != audioItem && audioItem.isRemote())
                    {
                        if(s.length() > 0)
                        {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                    text = s;
                }
                else if(null != playlist && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }
            // The shuffle items leave processed false, so super also receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if(null != playlist)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(null != playlist)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(null != playlist)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if(null != audioService)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Fills the track info view: the title falls back to track_has_no_title, and each of
            // the artist, album, year, trackInfoShoutcast and description sections shows its
            // heading, line and text only when its value is non-empty.
            case DIALOG_TRACK_INFO_ID:
            {
                if(trackInfoShowing && null != trackInfoView)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(null != textView)
                    {
                        String title = trackInfoTitle;
                        if(null == title || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View vw1 = trackInfoView.findViewById(R.id.artist_heading);
                    View vw2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.VISIBLE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.VISIBLE);
                        }
                        if(null != tv3)
                        {
                            tv3.setText(trackInfoArtist);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.GONE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.GONE);
                        }
                        if(null != tv3)
                        {
                            tv3.setVisibility(View.GONE);
                        }
                    }
                    vw1 = trackInfoView.findViewById(R.id.album_heading);
                    vw2 = trackInfoView.findViewById(R.id.album_line);
                    tv3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.VISIBLE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.VISIBLE);
                        }
                        if(null != tv3)
                        {
                            tv3.setText(trackInfoAlbum);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.GONE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.GONE);
                        }
                        if(null != tv3)
                        {
                            tv3.setVisibility(View.GONE);
                        }
                    }
                    vw1 = trackInfoView.findViewById(R.id.year_heading);
                    vw2 = trackInfoView.findViewById(R.id.year_line);
                    tv3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.VISIBLE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.VISIBLE);
                        }
                        if(null != tv3)
                        {
                            tv3.setText(trackInfoYear);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.GONE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.GONE);
                        }
                        if(null != tv3)
                        {
                            tv3.setVisibility(View.GONE);
                        }
                    }
                    vw1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vw2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.VISIBLE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.VISIBLE);
                        }
                        if(null != tv3)
                        {
                            tv3.setText(trackInfoShoutcast);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.GONE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.GONE);
                        }
                        if(null != tv3)
                        {
                            tv3.setVisibility(View.GONE);
                        }
                    }
                    vw1 = trackInfoView.findViewById(R.id.description_heading);
                    vw2 = trackInfoView.findViewById(R.id.description_line);
                    tv3 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.VISIBLE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.VISIBLE);
                        }
                        if(null != tv3)
                        {
                            tv3.setText(trackInfoDescription);
                            tv3.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // view has been laid out with the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(null != scrollView)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        if(null != vw1)
                        {
                            vw1.setVisibility(View.GONE);
                        }
                        if(null != vw2)
                        {
                            vw2.setVisibility(View.GONE);
                        }
                        if(null != tv3)
                        {
                            tv3.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                // The item is copied into a final local for the callbacks, which outlive later
                // changes to pendingItem.
                final AudioItem itemCopy = pendingItem;

                if(null != itemCopy)
                {
                    // Live streams are asked for stream info, unless their URI equals lastBadHtml,
                    // the last one that failed; then empty info is shown directly without a new
                    // request.
                    boolean needsAsyncInfo = itemCopy.type.isLiveStream();
                    if(needsAsyncInfo)
                    {
                        if(differsFromLastBad(itemCopy.uri))
                        {
                            pendingItem = itemCopy;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(TrackInfo2 info)
                                {
                                    showTrackInfo(itemCopy, info);
                                }

                                @Override
                                public void onError(String html, int errorId)
                                {
                                    // A failed stream request records its URI, so the next request
                                    // for the same stream skips the fetch.
                                    lastBadHtml = itemCopy.uri;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{itemCopy.uri});
                        }
                        else
                        {
                            showTrackInfo(itemCopy, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = itemCopy;
                        // Non-stream items read tags through AssetInfoTask for assets or
                        // RemoteInfoTask otherwise; the result is posted through handler before
                        // the dialogs are swapped.
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                if(null != handler)
                                {
                                    Runnable runnable = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            infoTask = null;
                                            pendingItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            // The info's title wins when non-empty, else the
                                            // item's title; artist, album and year come from the
                                            // info or are empty, and the description always comes
                                            // from the item.
                                            trackInfoTitle = (null != info && null != info.title && info.title.length() > 0) ? info.title : itemCopy.title;
                                            trackInfoAlbum = null != info ? info.album : "";
                                            trackInfoArtist = null != info ? info.artist : "";
                                            trackInfoYear = null != info ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itemCopy.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        };
                        if(itemCopy.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                String resourceString = itemCopy.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example folder "f" and URI "a.mp3" open "f/a.mp3".
                                if(null != folder && !"".equals(folder))
                                {
                                    resourceString = folder + "/" + itemCopy.uri;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(resourceString);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened the dialog still opens, filled
                                // by fillTrackInfo from the item alone.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(null != handler)
                                {
                                    Runnable runnable = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            fillTrackInfo(itemCopy, null);
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{itemCopy.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example a progress dialog restored after its
                    // request finished, the progress dialog removes itself.
                    if(null != handler)
                    {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        };
                        handler.post(runnable);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                // OK and cancel both clear trackInfoShowing so the dialog is not reopened after
                // recreation.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a fresh one; without a running task the cancel does
                // nothing more.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * A null URI counts as not differing, so no request is made for it.
     */
    private boolean differsFromLastBad(String uri)
    {
        return null != uri && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty file name; the path comes from the service and
     * is checked on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return null != cacheService && null != fileName && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu the share item is forced to always show as an action with the share
        // icon; otherwise it is removed.
        if(shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != item)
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

        // The refresh item is kept only when refreshNeeded; a deferred animation starts now that
        // the item exists.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Seeds the manager's shared loaded-playlist slot with one built from the asset path and
     * current modes, then asks it to expand from the four resource arrays and save to the JSON
     * file. The outcome arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of
     * which stop the animation.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Shoutcastradio_1599840570_cab0b90d6b/radio_playlist_44";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840570_cab0b90d6b_track_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840570_cab0b90d6b_track_titles);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840570_cab0b90d6b_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840570_cab0b90d6b_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840570_cab0b90d6b_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item the animation is only recorded in progressPending for
     * onCreateOptionsMenu; with one it starts now and the pending mark is cleared.
     */
    private void startRefreshAnimation()
    {
        boolean pending = false;

        if(null != refreshItem)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            pending = true;
        }

        progressPending = pending;
    }

    private void stopRefreshAnimation()
    {
        if(null != refreshItem)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clears any deferred start as well.
        progressPending = false;
    }

    /**
     * The playlist goes to the manager through the static setLoadedPlaylist slot, not through the
     * intent, which carries only the file name.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.SAVE", null,
            this, Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840570_cab0b90d6b_playlist.json");
        Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    // Moves the current position of a freshly loaded playlist to the track the service is on,
    // then hands the playlist to the service.
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        if(null != audioService && null != updatedPlaylist)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if(null != audioPlaylist)
            {
                Playlist.prepare();

                // Runs unless the service already holds updatedPlaylist itself. If the service's
                // playlist isn't the same as the freshly loaded one, the method returns here, so
                // the service keeps its own playlist and is not handed the new one.
                if(audioPlaylist != updatedPlaylist)
                {
                    if(!audioPlaylist.isSamePlaylist(updatedPlaylist))
                    {
                        return;
                    }
                    // The service playlist's current index is kept when its item is still the
                    // service's current item. Otherwise the service's current item is looked up in
                    // the new playlist by item and then by URI. For example, a mismatch with the
                    // current item at position 6 of the new list gives 6. A null current item
                    // gives -1, and invalid indexes are not applied.
                    int newIndex = audioPlaylist.getCurrentIndex();
                    if(newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(null != currentItem)
                        {
                            newIndex = updatedPlaylist.indexOf(currentItem);
                            if(-1 == newIndex)
                            {
                                newIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if(updatedPlaylist.isValidIndex(newIndex))
                    {
                        updatedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes over the service's playback state.
                updatedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, so it then receives the new one.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs once the cache service connects: it walks every playlist item, matches cache records
     * against the files on disk and against the service's state, and reports whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Set by cacheConnection before execute.
         */
        Shoutcastradio_1599840570_cab0b90d6b activity;

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            boolean changed = false;

            if(null != activity.playlist && null != activity.cacheService)
            {
                // With caching off, every complete record becomes incomplete and every DOWNLOADED
                // record returns to NONE, since files count only while caching is enabled.
                boolean keepEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(null != activity.audioService)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each step, so cancelling in onStop ends it
                    // early.
                    for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(null != item)
                        {
                            String key = item.uri;
                            boolean isTrackEqual = item.isSameAs(audioItem);

                            if(activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A complete record whose file is gone is marked incomplete. A
                                // DOWNLOADED but incomplete record is marked complete when its
                                // file exists, otherwise reset to NONE.
                                if(cacheItem.complete)
                                {
                                    if(!(keepEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if(keepEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(key, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued items start downloading when auto download is on and the
                                // item is a downloadable track that is not a live stream.
                                if(autoDownload && state == CacheState.QUEUED)
                                {
                                    boolean isTrack = item.isDownloadable() && !item.type.isLiveStream();
                                    if(isTrack)
                                    {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    if(!isCurrentPlaylist || !isTrackEqual)
                                    {
                                        activity.cacheService.setState(key, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its mark
                            // as is.
                            if(isCurrentPlaylist && isTrackEqual)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.cacheService.setState(key, isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(key, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, and playback marks are left
                    // unchanged.
                    for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(null != item)
                        {
                            String key = item.uri;

                            if(activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if(cacheItem.complete)
                                {
                                    if(!(keepEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if(keepEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(key, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(null != activity.playlist)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled run or an unchanged cache skips the redraw.
            if(!isCancelled() && changed && null != activity.recyclerView)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Read and written from info callbacks; holds the stream URI of the last failed request or the
     * html passed to TrackInfoResultListener. Saved across recreation.
     */
    volatile String lastBadHtml;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isCurrentPlaylist = true;
                // Decided before the playlist is replaced: false without a service or when the
                // service holds another playlist, true when the service has none or the same one.
                if(null == audioService
                    || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isCurrentPlaylist = false;
                }

                // A loaded playlist always gets repeat OFF and the effective shuffle mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.getLoadedPlaylist();
                if(null != updatedPlaylist)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then the list, and the playlist is saved
                    // straight back to the manager.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();

                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // A paused service on this playlist stops the time display from blinking.
                    if(null != audioService && isCurrentPlaylistPlaying())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(null != blinkHelper)
                            {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, it is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without saving here, since the expand request already
                // asked the manager to save; the refresh animation stops at the end.
                boolean isCurrentPlaylist = true;
                if(null == audioService
                    || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isCurrentPlaylist = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.getLoadedPlaylist();
                if(null != updatedPlaylist)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if(null != status)
                {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The in-flight markers are cleared at once; the dialog swap runs later on the handler.
        infoTask = null;
        pendingItem = null;

        if(null != handler)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    differsFromLastBad(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * With real info the title becomes the item title, two line separators and the song title;
     * trackInfoShoutcast gets five lines: online or offline by status, current and unique
     * listeners, peak, max and bitrate. TrackInfo2.empty() is compared by reference, so only that
     * instance counts as no info. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String infoShoutcast;
        if(null != info && info != TrackInfo2.empty())
        {
            String NL = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + NL + NL + info.getSongTitle()
                : item.title;
            infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + NL
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + NL
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + NL
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            infoShoutcast = "";
        }
        trackInfoShoutcast = infoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Item whose info is being fetched, or null when no request is open; saved as a Parcelable
     * across recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The sync task starts only after cacheService is set, since doInBackground does its work
        // only with a cache service present.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // in.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840570_cab0b90d6b_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1599840570_cab0b90d6b.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are reset; cacheService keeps its reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist.
            if(!isCurrentPlaylistPlaying())
            {
                return;
            }

            if("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // valueOf throws IllegalArgumentException for an unknown state name.
                switch(state)
                {
                    // Preparing shows the now-playing text and the pause button, starts the time
                    // blinking and resets the seek bar and time to zero.
                    case Preparing:
                        if(null != audioService)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(null != blinkHelper && null != timeView)
                        {
                            blinkHelper.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play and blinks the time; the
                    // title is blanked unless it is unset or already no_track.
                    case Stopped:
                        if(null == seekBar)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(null != blinkHelper && null != timeView)
                        {
                            blinkHelper.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(null == statusText || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTitleText("");
                        }
                        break;
                    // Playing resyncs the time and title from the service and shows pause while
                    // the time blinks.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(null != blinkHelper && null != timeView)
                        {
                            blinkHelper.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(null != blinkHelper)
                        {
                            blinkHelper.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which may show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                if(null != seekBar)
                {
                    // The position extra defaults to 0; both branches update the time text, and
                    // only the first moves the seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    String txt = TimeFormatter.format(position);
                    setTimeText(txt);
                }
            }
            else if("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and the title shows
                // something other than no_track, the new text is blanked. For example a stopped
                // service with title "Song" and new text "Other" leaves an empty title.
                if(null == text || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(null != audioService)
                {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(null != statusText)
                        {
                            if(!statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            }
            else if("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title text.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if(null != message)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; ShowTrackInfoRunnable uses the literals 2 and 3,
     * which equal these.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Scroll offset of the track info text, restored in onPrepareDialog; fresh results reset it to
     * 0.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog, filled before showDialog(DIALOG_TRACK_INFO_ID) and saved
     * across recreation.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * True while the track info dialog is open; saved so it reopens after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;

    /**
     * Looked up lazily and cached.
     */
    private ImageButton
        playButton,
        pauseButton,
        stopButton;
    /**
     * Cached views; onStop clears both and playTrackAt clears titleView, so the next lookup and
     * title write happen again.
     */
    private TextView
        titleView,
        timeView;
    /**
     * Looked up only in the Stopped branch of the audio receiver and cleared in onStop.
     */
    private SeekBar
        seekBar;

    // Toggles the time display on and off while it blinks.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != timeView)
                {
                    // titleVisible starts false, so the first tick hides the time, the next shows
                    // it, and so on.
                    int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                    timeView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });

    /**
     * Created when the activity object is constructed, on the main thread, so posted dialog work
     * runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position every 1000 ms and reposts itself on the seek bar or the time view
     * while the service is playing; without a service, or once playback stops, the chain ends. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(null != audioService)
            {
                if(null != seekBar)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // timeView is used directly here; this branch is reached when no seek bar
                        // is known.
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the track info dialog of an audio item without any metadata.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Shoutcastradio_1599840570_cab0b90d6b activity;
    
        ShowTrackInfoRunnable(final Shoutcastradio_1599840570_cab0b90d6b activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public final void run() {
            // 3 removes the progress dialog and 2 opens the track info dialog, with the item's
            // title and description and no metadata.
            this.activity.removeDialog(3);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.trackInfoShowing = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Passes the track info of an audio item on to the activity and keeps
     * the stream URL that came with error codes -1 and -3.
     */
    static final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
        final AudioItem item;
        final Shoutcastradio_1599840570_cab0b90d6b activity;
    
        TrackInfoResultListener(final Shoutcastradio_1599840570_cab0b90d6b activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public final void onResult(final TrackInfo2 info) {
            this.activity.showTrackInfo(this.item, info);
        }
    
        @Override
        public final void onError(final String html, final int errorId) {
            // Other error codes leave lastBadHtml unchanged; the -1 case then falls into the empty
            // default.
            switch (errorId) {
                case -3:
                case -1: {
                    this.activity.lastBadHtml = html;
                }
                default: {}
            }
        }
    }
}
