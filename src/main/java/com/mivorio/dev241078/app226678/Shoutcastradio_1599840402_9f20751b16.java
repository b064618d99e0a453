/*
 * Drives a radio playlist screen: it shows the station list in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and turns clicks, context-menu
 * choices and options-menu items into intents or calls to those services. The playlist is either
 * built at once from resource arrays or, when expandable, obtained through the playlist manager
 * service, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts replace the playlist field and
 * hand it to the player. Player broadcasts update the title, the time text, the play and pause
 * buttons and a blinking time while paused. Services are bound and receivers registered in onStart
 * and released in onStop, while the list row, the modes and the track-info dialog state are kept
 * in preferences or the instance state bundle so they survive recreation.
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
 * Implements its own click, item-click and item-context-menu listeners, so the controls and
 * PlaylistAdapter call straight back into this activity. Most members read and write the shared
 * playlist, audioService and audioCacheService fields, which stay null until loading or binding
 * completes, so nearly every path checks them first.
 */
public class Shoutcastradio_1599840402_9f20751b16 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the list. It is replaced wholesale by playlist manager broadcasts, or by
     * the service's own copy when the service already holds the same playlist, and it stays null
     * on the expandable path until one of those arrives.
     */
    private Playlist playlist;
    /**
     * Looked up lazily in the Stopped state and cleared in onStop, so position updates that find
     * it null only update the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    /**
     * Sound request code waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, or
     * -1 when nothing is pending. The same code doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the list position of the item waiting to be set as a sound, not a sound type; -1 when
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and is kept across recreation.
     */
    private boolean needRefreshAction;

    private int toolbarColor = -536870913;

    private int toolbarAccentColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; onStop unbinds
     * only while it is true.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so onStart does not bind a second time while a connection is still on
     * its way; cleared together with serviceBound in onStop.
     */
    private boolean bindingPending = false;

    /**
     * When true, the next playlist refresh or service connection plays track 0, and each of them
     * clears it afterwards.
     */
    private boolean playOnLoad;

    /**
     * Gates the ringtone entry of the item context menu and its handling; the notification and
     * alarm flags below do the same for their entries.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Controls the share entry in the item context menu; shareActionEnabled instead decides
     * whether the share action stays in the toolbar.
     */
    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it then, and it is saved in the instance state.
     */
    private boolean progressPending;

    /**
     * Visibility the blink timer gives the time text on its next tick; flipped after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that creates the activity; task callbacks post dialog work through it
     * so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack intent extra, played once both the playlist and the
     * service are ready; -1 means none, and it returns to -1 after the first attempt so it runs
     * once.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so a null value means
     * the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Unlike the other receivers, this one stays registered through onStop while no playlist has
     * arrived, and onDestroy then releases it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by audioServiceConnection and cleared in onDestroy; null before the first connection.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection. While null, download and delete choices fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private CacheConnection cacheHelper;

    private LocalBroadcastManager broadcastManager;
    private String statusText;

    /**
     * Station index handed to StationNames for the fallback share text; onCreate replaces -1 with
     * the default index.
     */
    int themeId = -1;

    /**
     * True while the info dialog (id 2) is open; cleared by its OK button or by cancelling, and
     * saved so the dialog content survives rotation.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched behind progress dialog 3. Callbacks compare against it by
     * identity and drop results meant for another item; it is saved as a Parcelable across
     * recreation.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last stream whose info query failed. It is written from a task callback, hence
     * volatile, and isNewBadHtml compares against it so the same stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo texts fill dialog 2; a null or empty artist, album, year, shoutcast or
     * description field hides its heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private int swatchColor;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must build; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while a
     * configuration change is in progress.
     */
    private boolean retainingInstance;

    /**
     * Looks the time view up on first use, so calls work before anything has cached it; with no
     * such view in the layout the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean autoStartEnabled = true;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions return true here and
     * skip the write-settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Expands the refresh item's action view as the busy indicator; stopRefreshAnimation collapses
     * it again.
     */
    private void startRefreshAnimation() {
        boolean setPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            setPending = false;
        }
        // Without a menu item yet, the animation starts once the menu is created
        progressPending = setPending;
    }

    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio"
                .toLowerCase()
                + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840402_9f20751b16_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * WHITE means no colour was chosen: the toolbar theme's text colour replaces it when the theme
     * attribute resolves, and when it does not, toolbarColor keeps its earlier value. The accent
     * is then taken from the themed context with toolbarColor as fallback, and the icons and texts
     * of the controls are repainted.
     */
    private void applyToolbarColor(int color) {
        if (color == android.graphics.Color.WHITE) {
            int toolbarPaletteRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarPaletteRef != 0) { // If the reference is zero, it is invalid
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarPaletteRef));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // The accent starts equal to the main colour so it has a value when no toolbar theme is
        // defined.
        toolbarAccentColor = toolbarColor;

        int toolbarPaletteRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarPaletteRef != 0) { // If the reference is zero, it is invalid
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarPaletteRef), toolbarColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape from its alpha and paints it fully in the given
            // colour.
            imageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass only the ringtone, notification or alarm
     * type.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return typeName;
    }

    /**
     * Compares with the state string Environment reports for storage that is mounted for reading
     * and writing; any other state, such as removed or read-only, gives false.
     */
    private static boolean isExternalStorageMounted() {
        String extStoragePathState = Environment.getExternalStorageState();
        if ("mounted".equals(extStoragePathState)) {
            return true;
        }
        return false;
    }

    /**
     * Runs its checks in order and stops at the first failure with a long toast: storage mounted,
     * playlist present, position valid, item not a live stream, and for ringtones a voice-capable
     * device. Only then does it start SetRingtoneService with the item, the playlist folder and
     * the type; the outcome comes back as a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            String errMsg = "";
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file that could become a sound, whatever the type.
                    if (item.type.isLiveStream()) {
                        errMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Checked after the stream test; a device without telephony is refused only
                    // for the ringtone type, while notification and alarm sounds still go ahead.
                    if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        errMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    errMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String errMsg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also clears progressPending, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track in the
     * activity's own preferences; restoreScrollPosition reads the row back. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // Example: with row 3 partly scrolled off and rows 4 to 9 fully shown, this gives 4.
        int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentListIndex == -1) {
            // -1 means nothing is completely visible
            currentListIndex = 0;
        }

        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putInt(LIST_INDEX, currentListIndex);

            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play, pause and stop go straight to the service and do
        // nothing until it is bound; prev and next use the service only while it holds this
        // playlist, and otherwise move the local playlist and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play first hands this playlist to the service with player type 3, then asks it
                // to play the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive already proves audioService is non-null here.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errMsg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errMsg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; getPlaylistMode reads the saved
                // preference first and falls back to the playlist, the service or SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // current mode counts as OFF, so the press selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        // Turn repeat all off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        // Turn repeat current track on
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn repeat all on
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and its item id for the list position, which
        // onContextItemSelected reads back; an invalid position adds no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the item could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries also need a voice-capable device, matching the check in setAsSound.
            if (ringtoneEnabled && isVoiceCapable()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id the action; position -1 and
        // unknown groups go to the superclass, and every handled group returns true.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound choices need WRITE_SETTINGS first; without it the settings screen is offered
            // and the request resumes in onActivityResult. The arguments are the request code (1
            // ringtone, 2 notification, 3 alarm) and the position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        showWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        showWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        showWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String errMsg = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // formatNowPlaying builds the text around the listening_to string; the
                            // station name is the fallback.
                            String shareUrl = formatNowPlaying(playlistItem);
                            if (shareUrl.length() == 0) {
                                shareUrl = getString(R.string.listening_to,
                                        StationNames.getName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                        } else {
                            errMsg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errMsg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        gettingTrackInfoItem = playlistItem;
                        // Showing progress dialog 3 makes onPrepareDialog start the fetch for
                        // gettingTrackInfoItem, so the field must be set before showDialog.
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // Download the track and play it once the download is done
                if (playlist != null) {
                    // The play request is prepared in advance and travels with the download as a
                    // PendingIntent, together with a second PendingIntent that asks the playlist
                    // manager to load this screen's playlist file.
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next();
                        // with flags 0, PendingIntents that differ only in extras would match an
                        // existing one and keep its old extras.
                        int requestCode = RequestCodes.next();
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599840402_9f20751b16_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599840402_9f20751b16_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599840402_9f20751b16_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true, which also
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped without a message.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(playlistItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; no intent is sent when it is missing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            // Both groups play the selected track in the same way as a row click.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, only when the selected track is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The service is set to player type 3 with auto-play off before the pause
                    // intent, the same preparation playTrack and the service connection use.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop, only when the selected track is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Reset the saved position, rewinding the player first if it holds this track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The player is rewound before the saved position is zeroed when it holds this
                    // track. Without a bound cache service the current track is still rewound and
                    // the list redrawn, but no saved position changes.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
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
                // Deletes the cached file for the item, directly when the cache service is bound,
                // otherwise through a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(playlistItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the list are set up before the playlist is built, because refreshPlaylistView
        // needs recyclerView and layoutManager. Saved track-info state is restored before the load
        // decision, since an open info dialog changes the age limit of the load.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840402_9f20751b16_activity_title);

        // Inflates the radio controls into the stub; NO_ID keeps the inflated root's own id. If
        // inflation gives nothing, the stub is hidden.
        ViewStub overlayControls = (ViewStub) findViewById(R.id.music_controls);
        if (overlayControls != null) {
            overlayControls.setLayoutResource(R.layout.radio_controls);
            overlayControls.setInflatedId(View.NO_ID);
            View stubbedView = overlayControls.inflate();
            if (stubbedView == null) {
                overlayControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; buttons missing from the layout are
        // skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeId is -1 on first creation, so the default station index is chosen here.
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }

        // The local flag also turns true when a fetch was in progress (gettingTrackInfoItem was
        // saved), while the field keeps only the saved dialog state; either one selects the age
        // limit below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key has to match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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

            if (statusText != null) {
                setTrackTitle(statusText); // Restores the title after rotation
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track is to be auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the playlist manager is not already loading, the build path is chosen here;
        // otherwise a load is running and its broadcast will deliver the playlist.
        if (!Shoutcastradio_1599840402_9f20751b16_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840402_9f20751b16_track_types,
                    R.array.Shoutcastradio_1599840402_9f20751b16_track_files);

            // Expandable lists go through the manager service: loadPlaylist asks for the saved
            // file, and a PLAYLIST_NOT_LOADED answer makes the receiver fall back to
            // startPlaylistExpand.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DEFAULT_MAX_AGE;
                if (this.showingTrackInfo || showingTrackInfo) {
                    // Showing track info: load the saved playlist whatever its age
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Otherwise the list is built at once from the four resource arrays, with repeat
                // OFF, the saved shuffle mode and this class's name as id, and shown straight
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840402_9f20751b16/radio_playlist_38";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1599840402_9f20751b16_track_files,
                        R.array.Shoutcastradio_1599840402_9f20751b16_track_titles,
                        R.array.Shoutcastradio_1599840402_9f20751b16_track_descriptions,
                        R.array.Shoutcastradio_1599840402_9f20751b16_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Build refresh menu item if applicable before onCreateOptionsMenu() is called
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840402_9f20751b16_track_types,
                        R.array.Shoutcastradio_1599840402_9f20751b16_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion keeps the refresh animation going after recreation.
            if (Shoutcastradio_1599840402_9f20751b16_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the toolbar theme's text colour; onToolbarSwatchReady may repaint the
        // controls later.
        applyToolbarColor(android.graphics.Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the indeterminate progress shown while info is fetched; dialog 2 holds the
        // info layout, whose fields onPrepareDialog fills on each show.
        switch (id) {
            case 3: // Progress while getting track info
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the task and forgets the item, so a late callback finds
                // gettingTrackInfoItem changed and drops its result; removeDialog makes the next
                // showDialog(3) build a new dialog. Nothing happens when no task is set.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: // Show track info
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find the
                // fields and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs after onCreate, so the flags set there decide which items stay in the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is cached only when the item is kept, so starting and stopping the
        // animation do nothing otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout when the superclass reports a delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // The playlist receiver may still be registered here, because onStop keeps it while no
        // playlist has arrived.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true; the others fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list row is saved first, since the expansion replaces the list and
                // refreshPlaylistView then restores the row from preferences.
                saveListState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Prefers what the service is playing, adding the uri of a remote item; otherwise
                // the playlist's current item; and when both give nothing, the station name.
                // Example: now playing text "Jazz Hour" on a remote item gives the listening_to
                // text for "Jazz Hour", a space, then the item's uri.
                String shareUrl = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (title != null
                            && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareUrl = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareUrl.length() > 0) {
                            shareUrl += " ";
                        }
                        shareUrl += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int playlistPosition = playlist.getCurrentIndex();
                    if (playlistPosition != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        shareUrl = formatNowPlaying(playlistItem);
                    }
                }
                if (shareUrl.length() == 0) {
                    shareUrl = getString(R.string.listening_to,
                            StationNames.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and playback state for restoreScrollPosition when the
        // screen comes back.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 the trackInfo fields are copied into the view; for dialog 3 the fetch for
        // gettingTrackInfoItem starts; dialog 3 without an item removes itself.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            // Hide/show UI elements depending on whether they should be visible
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = trackInfoTitle;
                // An empty title falls back to the track_has_no_title text, while the other fields
                // are hidden instead.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
            View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and text are shown or hidden together; album, year, shoutcast and
            // description follow the same pattern below.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabelView != null) {
                    artistLabelView.setVisibility(View.VISIBLE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabelView != null) {
                    artistLabelView.setVisibility(View.GONE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
            View albumDividerView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabelView != null) {
                    albumLabelView.setVisibility(View.VISIBLE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabelView != null) {
                    albumLabelView.setVisibility(View.GONE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
            View yearDividerView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabelView != null) {
                    yearLabelView.setVisibility(View.VISIBLE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabelView != null) {
                    yearLabelView.setVisibility(View.GONE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabelView != null) {
                    shoutcastLabelView.setVisibility(View.VISIBLE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabelView != null) {
                    shoutcastLabelView.setVisibility(View.GONE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabelView != null) {
                    descriptionLabelView.setVisibility(View.VISIBLE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView;
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after the new text is laid out; ScrollView clamps
                        // offsets to its content height, so scrolling earlier could land short.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabelView != null) {
                    descriptionLabelView.setVisibility(View.GONE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3 && gettingTrackInfoItem != null) {
            final AudioItem item = gettingTrackInfoItem;
            if (item.type.isLiveStream()) {
                // Streams are only queried again when the last query of this stream did not fail
                if (isNewBadHtml(item.uri)) {
                    gettingTrackInfoItem = item;
                    // Results apply only while the same item is still awaited. An error stores the
                    // uri in lastBadHtml and opens the dialog without server statistics.
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            if (gettingTrackInfoItem == item) {
                                showTrackInfo(item, info);
                            }
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            if (gettingTrackInfoItem == item) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                    });
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                gettingTrackInfoItem = item;
                // Files report through TrackInfoCallback; the dialog work is posted to handler so
                // it runs on the thread that owns the activity.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        if (gettingTrackInfoItem == item) {
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Missing info keeps the playlist title and blanks artist,
                                        // album and year; the description always comes from the
                                        // item.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }

                    // Not called: TrackInfoCallback has no error method, and a file that cannot be
                    // read reaches onTrackInfo with null.
                    public void onError(Exception e) {
                        if (gettingTrackInfoItem == item) {
                            showTrackInfo(item, null);
                        }
                    }
                };
                // Assets are opened as file descriptors relative to the playlist folder. Example:
                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder uses
                // the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String trackFile = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            trackFile = folder + "/" + trackFile;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(trackFile);
                        task.execute(assetFd);
                    } catch (IOException e) {
                        // A missing asset still ends in the info dialog, showing only the item's
                        // own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Other items are queried by uri in the background.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        } else if (id == 3 && gettingTrackInfoItem == null) {
            // Reached when the dialog is restored after its fetch was dropped; the removal is
            // posted so it runs after the current show has completed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean isVoiceCapable() {
        // A missing TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE marks a device
        // without calls.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes 1, 2 and 3 come from setAsSoundWithPermission and name the sound type,
        // while pendingPermissionType holds the position. Example: alarm on row 5 sends code 3,
        // and a grant calls setAsSound(5, TYPE_ALARM). Other codes go to the superclass.
        int ringtoneType;
        switch (requestCode) {
            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ringtoneType);
                }
                break;
            }
            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ringtoneType);
                }
                break;
            }
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after any answer, granted or refused.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and a SAVED one reloads the file when it is younger than DEFAULT_MAX_AGE.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840402_9f20751b16_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is older than a day
                loadPlaylist(DEFAULT_MAX_AGE);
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
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; the dialog's current scroll offset is captured only
        // while the dialog is open, otherwise the last stored offset is kept.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Reads the player type preference, binds both services and registers the local receivers,
        // then draws the playback state, which stays unchanged until audioService connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending prevents a second bind while the first connection is pending; the bind
        // intent carries the START action and player type 3.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // cacheServiceConnection loads the cache files and starts CacheSyncTask once this binding
        // connects.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created in onStart() and are unregistered and nulled in onStop() (the
        // playlist receiver once a playlist is set). Each is therefore registered at most once
        // with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist, cancels the cache sync, unbinds and unregisters, then clears cached
        // views so the next start looks them up again.
        super.onStop();
        // The playlist is saved only once it is loaded and while the manager is not saving, so no
        // save is issued while the first load is still running.
        if (playlistExpandable && playlist != null
                && !Shoutcastradio_1599840402_9f20751b16_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding, because the task reads audioCacheService and audioService
        // while it runs.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Null views make setTrackTitle and updateNowPlayingUi look them up again, and
        // updateNowPlayingUi sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch: the controls keep their background, while the toolbar colour is
        // still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to read the JSON file, passing the age limit with the request;
        // the outcome arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840402_9f20751b16_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840402_9f20751b16_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840402_9f20751b16_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840402_9f20751b16_playlist.json");
        // The playlist is handed over through setLoadedPlaylist before the SAVE request starts the
        // service, so this order must stay.
        Shoutcastradio_1599840402_9f20751b16_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preference key shared by saveListState and restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";

    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours (in milliseconds)

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; without one the mode comes from the playlist, then the
        // service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
        // throw IllegalArgumentException.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void startPlaylistExpand() {
        // Builds a template playlist with the asset path, modes and id, stores it with
        // setLoadedPlaylist, and passes the four resource array ids. SAVE_AFTER_EXPANDING asks the
        // manager to write the result, so the EXPANDED handler does not call savePlaylist. The
        // refresh animation runs until EXPANDED, an ERROR_EXPANDING status or onStop.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599840402_9f20751b16_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840402_9f20751b16/radio_playlist_38";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Shoutcastradio_1599840402_9f20751b16_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840402_9f20751b16_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840402_9f20751b16_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840402_9f20751b16_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840402_9f20751b16_track_types);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840402_9f20751b16_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void restoreScrollPosition() {
        // Defaults to row 0 when nothing was saved.
        int currentListIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            currentListIndex = preferences.getInt(LIST_INDEX, currentListIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, restores
        // the saved row, then handles pending auto-play. Example: autoPlayTrack 2 plays row 2 only
        // when the player is stopped, or paused on another playlist; either way autoPlayTrack
        // returns to -1.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840402_9f20751b16));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof PlaylistAdapter) {
                PlaylistAdapter casted = (PlaylistAdapter) adapter;
                casted.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without the service the auto-play request stays pending, and onServiceConnected handles
        // it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    // Auto-play only when the player is stopped, or paused on another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by showWriteSettingsPermission. The grant is
        // read with canWriteSettings rather than from resultCode; if granted, the stored request
        // continues to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWriteSettingsPermission(final int request, int position) {
        // Stores the pending request so onActivityResult can resume it. OK opens the system screen
        // for this package; the negative button or dismissing the dialog clears the request.
        pendingPermissionRequest = request;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Allow button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                // The result is handled in onActivityResult()
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Deny button clicked
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void setAsSoundWithPermission(final int request, int position) {
        // Second step after WRITE_SETTINGS: asks for WRITE_EXTERNAL_STORAGE using the sound
        // request code as permission request code, so onRequestPermissionsResult can tell the
        // type. A rationale dialog comes first when the platform asks for one; when the permission
        // is already held, the sound is set at once.
        pendingPermissionRequest = request;
        pendingPermissionType = position;
        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we explain to the user why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String why = null;
                why = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored request code; any other outcome
                // clears the pending request.
                showPermissionDialog(why, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Allow button clicked
                                // Show native permission request dialog
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840402_9f20751b16.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Deny button clicked
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No explanation needed, request permission and the specific callback will be made
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        } else {
            // Pending state is cleared only on this path; the request paths keep it until
            // onRequestPermissionsResult.
            switch (request) { // The request code tells which sound type was requested
                case 1: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
                }
                case 2: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
                }
                case 3: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionType, ringtoneType);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void showPermissionDialog(String reason, DialogInterface.OnClickListener clickSink,
            DialogInterface.OnCancelListener cancelSink) {
        // One listener serves both buttons; its which argument tells them apart.
        new AlertDialog.Builder(this).setMessage(reason)
                .setPositiveButton(android.R.string.ok, clickSink).setNegativeButton(android.R.string.cancel, clickSink).setOnCancelListener(cancelSink)
                .create().show();
    }

    /**
     * Reconciles cache records with files on disk and with the player. A completed record whose
     * file is gone, or any completed record while caching is off, is marked incomplete; a
     * DOWNLOADED record becomes complete when its file exists, else NONE. With the service bound
     * it also resets PLAYING or STREAMING marks on other rows, starts queued downloads when
     * auto-download is on, and marks the current row.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set before execute; the task reads the activity's fields directly.
         */
        Shoutcastradio_1599840402_9f20751b16 activity;

        @Override
        protected Boolean doInBackground(Object... urls) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean list = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only rows of the service's own playlist can be current; for another list
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = list ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // Stops early once cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean keep = false;
                                    // A file is kept only while caching is enabled and the record
                                    // names a file that exists.
                                    if (
                                            cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File dir = new File(path);
                                        keep = dir.exists();
                                    }
                                    if (!keep) {
                                        // The downloaded file is now absent
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = false;
                                    if (
                                            cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File dir = new File(path);
                                        keep = dir.exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Unless auto-download is on and the record is QUEUED, a PLAYING
                                // or STREAMING mark on a row that is not current is reset to
                                // STOPPED; a QUEUED record with auto-download on starts
                                // downloading when the item is cacheable and not a live stream.
                                if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!list || !current)) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            // The current row's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the mark
                            // unchanged.
                            if (list && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        boolean notify = false;
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean keep = false;
                                    if (
                                            cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File dir = new File(path);
                                        keep = dir.exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = false;
                                    if (
                                            cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File dir = new File(path);
                                        keep = dir.exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                        notify = true;
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        notify = true;
                                    }
                                }
                            }
                            if (notify) {
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A true result redraws the list so the new cache marks show; a cancelled task leaves
            // the list alone.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Stores the service, draws the current state, starts blinking when it is paused on this
        // playlist, then reconciles the two playlists and handles pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference
                    .get();
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps it: when it is the same playlist, this
                // screen adopts the service's copy so both share current index and state; when it
                // differs, nothing is handed over. An empty or missing service list is replaced by
                // this playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already holds this playlist, so take its copy
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play wins over playOnLoad and clears both, so at most one track starts.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false; // Don't try to unbind (since it already is)
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Shoutcastradio_1599840402_9f20751b16_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840402_9f20751b16.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false; // Don't try to unbind (since it already is)
            cacheHelper = null;
        }
    };

    /**
     * While paused, the time text toggles between visible and invisible on each tick; callers that
     * stop the timer make the view visible again, since it may stop in the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the player position and reposts itself every 1000 ms while the player is playing; a
     * position of -1 shows 0:00. The seek bar posts the repeat when present, else the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Repeat update every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        setTimeText("0:00");
                    }

                    // Repeat update every second while playing
                    if (audioService.isPlaying()) {
                        // currentTimeView was looked up by setTimeText just above when the layout
                        // has it.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Builds "title (artist, album, year)" followed by the shareable URI, if any
    private String formatNowPlaying(AudioItem audioItem) {
        // Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" and
        // year "2001" give "Song (B, 2001)"; year alone gives "Song (2001)". An item without a
        // title uses its uri alone. The result is always wrapped in listening_to, even when the
        // text is empty.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title after one space.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * LOADED and EXPANDED replace the playlist, reset repeat to OFF and reapply the saved shuffle
     * mode; LOADED also saves the list again and redraws the now playing state, while NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service takes the
                // new list only when it had none or had the same playlist.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                final Playlist localCopy = Shoutcastradio_1599840402_9f20751b16_PlaylistManager.getLoadedPlaylist();
                if (localCopy != null) {
                    playlist = localCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Runs before refreshPlaylistView so the loaded list already carries the
                    // service's current index and playback state when the rows are drawn.
                    setLoadedPlaylistInline(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so build the playlist from the resources
                startPlaylistExpand();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: judged against the old playlist before replacing it.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist localCopy = Shoutcastradio_1599840402_9f20751b16_PlaylistManager.getLoadedPlaylist();
                if (localCopy != null) {
                    playlist = localCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    setLoadedPlaylistInline(playlist);
                    refreshPlaylistView();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING needs handling, and it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void setLoadedPlaylistInline(Playlist playlist) {
            loadPlaylistBody(playlist);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void loadPlaylistBody(Playlist loadedPlaylist) {
        // Does nothing until the service is bound.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                // When the service's list is not the loaded list itself, it must at least be
                // the same playlist as the loaded one. Otherwise the method returns early, and the
                // service keeps its own list untouched.
                if (playlist != loadedPlaylist) {
                    if (!playlist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Finds the row the service is really on: the service list's own index when
                    // its item matches the service's current item, otherwise the loaded list is
                    // searched by item, then by uri. Example: service index 4 while its current
                    // item is row 7 of the loaded list gives 7; no match leaves -1 and the loaded
                    // index unchanged.
                    int serviceCurrentItem = playlist.getCurrentIndex();
                    if (serviceCurrentItem == -1 || !AudioItem.areSame(playlist.getItem(serviceCurrentItem),
                            audioService.getCurrentItem())) {
                        serviceCurrentItem = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceCurrentItem = loadedPlaylist.indexOf(currentItem);
                            if (serviceCurrentItem == -1) {
                                serviceCurrentItem = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceCurrentItem)) {
                        loadedPlaylist.setCurrentIndex(serviceCurrentItem);
                    }
                }
                // Copied so the list's stored state matches the player's.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlaylistActive() {
        // True only while the bound service holds the same playlist as this screen; most UI
        // updates and the player receiver check it first.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // Applies the mode to the service and the playlist and saves it under REPEAT_MODE; a null
        // or empty text shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls track only this
            // screen's list.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink can leave the time hidden mid-cycle, so it is made
                        // visible again.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // Refreshes the status icons of the items
                }

            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String position = TimeFormatter.format(progress);
                    setTimeText(position);
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    String position = TimeFormatter.format(progress);
                    setTimeText(position);
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String description = null;
                description = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, a real title is replaced by an empty
                // one, so no old title remains.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        description = "";
                    }
                }
                setTrackTitle(description);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null uri other than the last failing stream. Example: after stream X
        // failed, lastBadHtml is X, so X gives false and the dialog opens without a query, while
        // stream Y gives true.
        boolean ret = false;
        if (html != null && !html.equals(lastBadHtml)) {
            ret = true;
        }
        return ret;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the pending task and item at once so later callbacks are ignored, then on the
        // handler thread closes the progress dialog and fills the fields for dialog 2.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Identity comparison: only the instance returned by TrackInfo2.empty() counts
                    // as no information here.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item "Radio One" with song "Hit" gives "Radio One", a blank
                        // line, then "Hit".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl
                                    + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Five lines separated by the system line separator: online when status is
                        // non-zero else offline, current and unique listeners, peak, maximum, and
                        // bitrate.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(nl);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preference file, separate from the getPreferences store saveListState uses;
        // shuffle and repeat modes are kept here.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both this playlist and the service's playlist, which may be different
        // objects, and saves it as PLAYLIST_MODE, the value getPlaylistMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // One Toast is reused so a new message replaces the one on screen instead of queueing
        // behind it.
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

    private void setTrackTitle(String title) {
        statusText = title; // Kept so the title survives a recreation of the activity
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        // Sets the current index, then reads the item from the adapter; nothing is sent unless
        // that item and the service exist. The service receives the playlist before the play
        // intent with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PlaylistAdapter) {
            PlaylistAdapter casted = (PlaylistAdapter) adapter;
            item = (AudioItem) casted.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); // Makes sure the service has the latest list
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi set the title from the
            // service again.
            this.trackTitleView = null;

            // If not yet bound, the same intent is used to bind, and onServiceConnected then draws
            // the UI.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only while playing this screen's playlist; in every other
        // case play is shown.
        final boolean isIndicating = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isIndicating) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isIndicating) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlayingUi() {
        // Draws the service's state only while it holds this playlist. The title is set only when
        // trackTitleView is null, as after onStop or playTrack; the time comes from getPosition
        // with -1 shown as 0:00, and progressUpdater is scheduled while playing.
        if (audioService != null && isPlaylistActive()) {

            // Title and current time
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();

                String position;
                if (progress != -1) {
                    position = TimeFormatter.format(progress);
                } else {
                    position = "0:00";
                }
                setTimeText(position);

                // Repeat update every second while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Setting a sound needs no update of this screen
        }

    }

}
