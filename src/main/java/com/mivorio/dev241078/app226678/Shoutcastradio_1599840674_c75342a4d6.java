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
 * The activity is its own click listener for the control buttons and is handed to PlaylistAdapter
 * as its item-click and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Shoutcastradio_1599840674_c75342a4d6
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected void setContentView()
    {
        // onCreate later finds R.id.recycler and calls methods on it without a null check, so this
        // layout must contain that RecyclerView; the control buttons and the music_controls stub
        // are looked up with null checks and may be absent.
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;
    /**
     * One checker instance is held in a static field, so every instance of this activity asks the
     * same object, passing itself and the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599840674_c75342a4d6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same word is the base of getAnalyticsEventName, which lower-cases it and adds a
        // suffix, giving "radio_event".
        return "Radio";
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Inflated when the track info dialog is first created in onCreateDialog; onPrepareDialog
     * fills its text views and onSaveInstanceState reads its ScrollView offset, so both assume the
     * dialog has been created at least once.
     */
    private View trackInfoView;
    /**
     * -1 means no station index chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the share actions pass it to StationNames.getName for the
     * fallback text.
     */
    int themeResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingPermissionItem this carries a request code (SET_RINGTONE_REQUEST,
     * SET_SOUND_REQUEST or SET_ALARM_SOUND_REQUEST) and a playlist position across the rationale
     * dialog, the system write-settings screen and the runtime permission callback; -1 in either
     * field means nothing is pending, and each decline or completion path puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * The last text written to the track title, kept even when the view is missing so
     * onSaveInstanceState can store it and the Stopped and NOW_PLAYING_TEXT_CHANGED handling can
     * compare it with the no_track string.
     */
    private String statusText;
    private CacheConnection cacheTaskHandle;
    /**
     * The file name sent to the playlist manager for load, save and expand, so a playlist saved by
     * one path is the one the others read.
     */
    private static final String PLAYLIST_NAME = "Shoutcastradio_1599840674_c75342a4d6_playlist.json";
    private static final String PLAYLIST_FOLDER = "Shoutcastradio_1599840674_c75342a4d6/radio_playlist_47";
    /**
     * On each cache service connection the service switches to this file first and then merges
     * entries from LEGACY_CACHE_FILE into it, so entries recorded under the older name are carried
     * into the current one.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILE = "Shoutcastradio_1599840674_c75342a4d6_cache.dat";

    /**
     * Starting tint for the control icons and labels; applyThemeColors overwrites it from the
     * toolbar theme or the swatch text color, and keeps this value only when the theme attribute
     * cannot be resolved.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Registered in onStart for the set-ringtone service's two actions and unregistered in onStop;
     * it is created only while the field is null, so a second onStart does not register it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's five broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist as the new list, carry over the service's current track and state, and
     * rebind the adapter; NOT_LOADED falls back to an expansion; an ERROR with ERROR_EXPANDING
     * status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old playlist field before it is replaced: true only when
                // a service is bound and it either has no playlist or is playing a list equal to
                // the one shown here. If the service is busy with another station list the value
                // is false, and the loaded list only reaches the adapter.
                boolean shouldStart = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Whatever repeat and shuffle modes the loaded object carries are replaced: repeat
                // is reset to OFF and shuffle comes from resolvePlaylistMode, so a stored shuffle
                // preference wins over the file.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // The manager hands its result over through a static current-playlist slot rather
                // than in the broadcast; a null here means there is nothing to apply and the
                // broadcast is ignored.
                Playlist newPlaylist = Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // transfer the current service state to the new playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back at once; savePlaylist also puts this
                    // object into the manager's slot, so later manager work acts on the instance
                    // the activity now holds.
                    savePlaylist();
                    if (shouldStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Reapplies the paused look after the swap: if the service is paused on this
                    // list the current-time label starts blinking, just as onServiceConnected
                    // does.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // setup a task to expand the playlist
                startPlaylistExpand();
                return;
            }
            // Handled like PLAYLIST_LOADED except that nothing is saved here, because
            // startPlaylistExpand asks the manager to save after expanding, and the playback
            // controls are not refreshed.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldStart = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // transfer the current service state to the new playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (shouldStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is ended even when the manager's slot was empty, so the
                // toolbar does not keep showing progress after a finished expansion.
                hideRefreshProgress();
                return;
            }
            // Only the ERROR action passes this test; a PLAYLIST_SAVED broadcast needs no handling
            // and falls through to the end.
            if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant name, so the manager must send one of the constant
                    // names exactly.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Only a failed expansion changes the screen here; other error statuses
                        // leave the refresh progress as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Hands newPlaylist to the service while keeping the service's position. Nothing happens
     * without a service or list. When the service holds a different playlist (not isSamePlaylist)
     * it returns without touching the service. Otherwise the track index comes from the service's
     * list if that index still points at the service's current item, or else from searching
     * newPlaylist for that item, first by item and then by uri. For example, with index -1 and a
     * current item found at position 2 of newPlaylist, newPlaylist's current index becomes 2; an
     * index not valid in newPlaylist is not applied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Unless the service already holds this very newPlaylist object, the current
                // track is carried over.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // they might not even be the same playlist, give up
                        return;
                    }
                    // try to find the current item in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playlistServiceItem = audioService.getCurrentItem();
                        if (playlistServiceItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(playlistServiceItem);
                            if (trackIndex == -1)
                            {
                                // maybe we can use the uri as a key
                                trackIndex = newPlaylist.indexOfUri(playlistServiceItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's Playing, Paused or Stopped state onto the new object, so
                // code that reads playlist.playbackState, such as saveScrollPosition, sees the
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or held the same one; the player type value
            // 3 is the one written everywhere this activity hands a list to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it and starts the progress once the item is created. It is saved and restored with
     * the instance state so progress survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose the maximum age of the saved playlist to load.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the content of the track info dialog. The result handlers write them
     * before showDialog, onPrepareDialog reads them to fill or hide each section, and
     * onSaveInstanceState stores them so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information the progress dialog is loading. It is set before
     * showDialog(REMOTE_INFO_DIALOG), onPrepareDialog reads it to start a loader, and it is
     * cleared when a result arrives or the dialog is cancelled. It is saved as a Parcelable, and a
     * non-null value after recreation makes onCreate treat track info as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; result handlers set it back to null.
     */
    TrackInfoTask trackInfoLoader;
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * The last stream address whose info lookup reported an error; isNewLastBadHtml compares
     * against it so a second request for the same address skips the network and shows the dialog
     * without stream data. volatile makes a write from any thread visible to the next read on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical offset of the dialog's ScrollView; onSaveInstanceState captures it, onPrepareDialog
     * restores it after setting the description, and each new result resets it to 0 so a different
     * track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The result of Playlist.isExpandable for the track arrays; true sends loading, saving and
     * refresh through the playlist manager, false builds the list directly in onCreate.
     */
    private boolean playlistExpandable;
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * whichever of onServiceConnected and refreshPlaylistAdapter sees both first clears it.
     */
    private boolean autoPlayPending;
    /**
     * The toolbar refresh item, or null when the menu has not been built or the item was removed;
     * progress is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect.
     * bindingInProgress stops onStart from binding a second time while a bind is pending; it stays
     * true after connection and is cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and which
     * onContextItemSelected acts on; as initialised, only sharing is enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private boolean showShareItem = true;
    private boolean titleBlinkOn = false;
    /**
     * Created during construction, on the thread that builds the activity, so runnables posted to
     * it run on that thread; applyTrackInfo and the error paths post their dialog work here.
     */
    private final Handler handler = new Handler();

    /**
     * The track index from the launching intent's AUTO_PLAY_TRACK_KEY extra, or -1 for none. It is
     * consumed, and reset to -1, by the first of onServiceConnected or refreshPlaylistAdapter that
     * has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
        {
            // The binder carries a reference to the service; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
            serviceBound = true;
            // Brings the title, time and play/pause buttons up to date at once, so reopening the
            // screen during playback shows the service's state without waiting for a broadcast.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }
            // Reconciles the two lists. A service with no list or an empty one is given ours with
            // auto-play off. If it already holds the same playlist, the activity and the adapter
            // switch to the service's object so they show the index and state the service changes.
            // If it holds another list, the service is left alone and this screen shows its own
            // list.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is null until refreshPlaylistAdapter has created it, so in that
                    // case only the field is switched and the adapter picks up the service's
                    // object when it is built.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track starts only when the service is stopped, or paused on another
                // list; the index is consumed either way. For example, opened with track 2 while
                // the service is already playing this list, nothing restarts and autoPlayTrack
                // goes back to -1.
                if (autoPlayTrack >= 0)
                {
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
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    // blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Uses the flag before flipping it: with titleBlinkOn false the first run hides
                // the label and the next one shows it again.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Turns a stream info result into dialog content. The loader fields are cleared at once on the
     * calling thread, and the dialog work is posted to the handler. When stream data exists the
     * title gets the song title after two line separators, for example "Jazz FM" and "Blue in
     * Green" become "Jazz FM", a blank line, then "Blue in Green", and five status lines are
     * joined into the stream section. The progress dialog is removed and the track info dialog
     * shown.
     */
    private final void applyTrackInfo(final AudioItem id, final TrackInfo2 ti)
    {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(REMOTE_INFO_DIALOG);
                    String shoutcastData = "";
                    // With null or the empty marker only the item's own title is used and the
                    // stream section stays empty, which makes onPrepareDialog hide that section.
                    if (ti != null && ti != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ti.getSongTitle().length() > 0 ? id.title + newline + newline + ti.getSongTitle() : id.title;
                        // A non-zero status selects the online string and zero selects the
                        // offline one.
                        String format1 = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String format2 = getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners);
                        String format3 = getString(R.string.metadata_peak_listeners, ti.peakListeners);
                        String format4 = getString(R.string.metadata_max_listeners, ti.maxListeners);
                        // The five strings are joined with the platform line separator and no
                        // trailing separator, giving one line each for status, current and unique
                        // listeners, peak, maximum listeners and bitrate.
                        String format5 = getString(R.string.metadata_bitrate, ti.bitrate);

                        StringBuilder sb = new StringBuilder();
                        sb.append(format1).append(newline);
                        sb.append(format2).append(newline);
                        sb.append(format3).append(newline);
                        sb.append(format4).append(newline);
                        sb.append(format5);
                        shoutcastData = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = id.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and hidden rather than left showing text from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = id.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(REMOTE_PLAYER_DIALOG);

                    isNewLastBadHtml(id.uri);
                }
            });
        }
    }

    /**
     * True when station is non-null and differs from the last failed stream address; a null
     * station gives false. With lastBadHtml null any non-null station counts as new; with
     * lastBadHtml equal to the station the lookup is skipped.
     */
    private boolean isNewLastBadHtml(String station)
    {
        boolean result = false;
        if (station != null)
        {
            result = !station.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead, so callers reset their pending
     * state in both.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
        AlertDialog dlg = b.create();
        dlg.show();
    }
    /**
     * Second step of setting a sound. The pending pair is stored first, because the rationale
     * dialog's listener and onRequestPermissionsResult read it later. Without the storage
     * permission it shows a rationale when the platform asks for one, or else requests the
     * permission directly; with the permission already granted it sets the sound at once.
     */
    private void requestStoragePermissionThenSet(
            final int requestCode,
            final int item)
    {
        // we need permission to write to external storage
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // if permission was denied, we may need to
            // display a rationale dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read back from the pending field, which
                                // still holds requestCode unless a decline has cleared it;
                                // onRequestPermissionsResult then picks the sound type from it.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1599840674_c75342a4d6.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            }
            else
            {
                // no rationale dialog needed
                ActivityCompat.requestPermissions(
                        Shoutcastradio_1599840674_c75342a4d6.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // permission has already been granted
            switch (requestCode)
            {
                // Maps the request code to the RingtoneManager type passed to setAsSound; unknown
                // codes do nothing and still clear the pending pair below.
                case SET_RINGTONE_REQUEST:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_SOUND_REQUEST:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }
    /**
     * Settings.System.canWrite exists only from Android 6.0 (API 23); on older versions no runtime
     * grant is involved, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * First step of setting a sound on Android 6.0 and later when the app cannot write system
     * settings. It stores the pending pair and asks the user; OK opens the system screen for this
     * package with ANDROID_6_REQUEST_CODE, and onActivityResult checks the grant again and
     * continues with the storage permission using the stored pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int item)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = item;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the permission screen
                        Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this application so the system screen shows
                        // its own toggle; it matches the package declared for this class.
                        writePermissionIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(writePermissionIntent, ANDROID_6_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // discard permission flags
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // discard permission flags
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClick, onCancel);
    }
    /**
     * The playing flag is forced false when the service is on another list, so this screen shows
     * Play while a different list plays. Exactly one of Play and Pause is visible, and both
     * buttons are looked up lazily so the method works before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * True only when both the service and the playlist exist and describe the same playlist; the
     * broadcast receiver, updatePlaybackUi and the prev/next buttons use it to decide whether the
     * service's state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }
    private Toast toast = null;
    /**
     * Applies the mode to the activity's list and the service's list, which may be the same
     * object, and stores its enum name so resolvePlaylistMode returns it next time. commit writes
     * synchronously. A null or empty statusText shows no toast, which is how the menu items call
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant name; resolvePlaylistMode turns it back with
                // valueOf, so renaming a ShuffleMode constant would make old stored values throw
                // there.
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }
    /**
     * The service gets the mode through its setter and the activity's list directly; the name is
     * stored under PREF_REPEAT_MODE, and a toast appears only for non-empty text, as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }
    /**
     * One Toast is created lazily and reused, with its text replaced on each call, so quick
     * successive messages use a single toast; null or empty text shows nothing.
     */
    private final void showToast(String text)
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
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the cache file name to a path and the file system is asked whether that file
     * exists.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with what the player is
     * doing, off the UI thread, and reports whether anything changed. The activity field must be
     * set before execute. onStop cancels it, and the loop checks isCancelled before each item, so
     * a cancelled run stops early and does not redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Shoutcastradio_1599840674_c75342a4d6 activity;
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run. With storage disabled every entry marked
                // complete is treated as having no file.
                boolean storageEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean pp = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); // playlist playing
                    // The service's current item counts only when the service plays this list;
                    // otherwise AudioItem.empty() is the comparison value.
                    AudioItem currentItem = pp ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;

                            boolean cs = item.isSameAs(currentItem);

                            // check empty downloaded state
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.complete)
                                {
                                    // verify that the target file exists
                                    if (!(storageEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // try to verify download state by checking if file exists
                                    if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic downloading on, a queued downloadable item that
                                // is not a live stream starts downloading now instead of waiting.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // start the queued download immediately
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!pp || !cs))
                                {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets the state the player reports:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state continue skips it, leaving the entry and the changed
                            // flag as they were.
                            if (pp && cs)
                            {
                                // ensure the current item shows its playback state
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run, and no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;

                            // check empty downloaded state
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.complete)
                                {
                                    // verify that the target file exists
                                    if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A complete entry whose file is present needs no change,
                                        // so the item is skipped without marking a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(key, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries without the complete flag need
                                    // settling here; every other state is left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    // try to verify download state by checking if file exists
                                    if (storageEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        /**
         * Runs on the UI thread; the whole list is redrawn only when the run was not cancelled,
         * something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * On each connection the cache is switched to CACHE_FILE, entries from LEGACY_CACHE_FILE are
     * merged in, and a fresh CacheSyncTask reconciles them, so the list shows current cache state
     * after every onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
        {
            // Cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder)iservice).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile(CACHE_FILE);
            audioCacheService.loadAndMerge(LEGACY_CACHE_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840674_c75342a4d6.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheTaskHandle = null;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A new Playlist
     * is built with the asset folder, automatic expansion, the stored shuffle mode, repeat off and
     * the class name as id, and placed in the manager's slot; the intent then passes the four
     * array ids and the file name, with save-after-expanding set. Progress shows until an EXPANDED
     * or ERROR_EXPANDING broadcast hides it.
     */
    private void startPlaylistExpand()
    {
        // start a new expand task using the factory arrays
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = PLAYLIST_FOLDER;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = resolvePlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist expanderPlaylist = playlistExpander.build();
        Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840674_c75342a4d6_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840674_c75342a4d6_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840674_c75342a4d6_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840674_c75342a4d6_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * Does nothing before onCreate has found the RecyclerView. The first call creates the adapter
     * with this activity as context and listener; later calls only swap the adapter's list. The
     * saved scroll position is restored after the data is in place, then any pending auto-play is
     * run once a service is bound.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840674_c75342a4d6);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            // check if autoPlayTrack was set during playlist load
            if (autoPlayTrack >= 0)
            {
                boolean playlistEquivalence = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStart = (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEquivalence));
                if (shouldStart)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistEquivalence = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStart = (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEquivalence)
                );
                if (shouldStart)
                {
                    playTrackAt(0);
                }
            }
            // Cleared whenever a playlist and a service are both present, whether or not a track
            // was started.
            autoPlayPending = false;
        }
    }
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev241078.app226678.AudioActivity";
    /**
     * Mode 0 is MODE_PRIVATE; the shuffle and repeat choices are stored in this named preferences
     * file.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(AUDIO_PREFERENCES, 0);
    }
    /**
     * The stored preference wins. Without one, the current playlist's mode is used, then the
     * service's, then SEQUENTIAL. For example, a stored "SHUFFLE" returns SHUFFLE even when the
     * playlist is sequential. valueOf never returns null, so the null test only covers a missing
     * preference, and an unrecognised stored name throws.
     */
    private Playlist.ShuffleMode resolvePlaylistMode()
    {
        String savedMode = getAudioPreferences().getString(PREF_SHUFFLE_MODE, null);
        Playlist.ShuffleMode defaultValue = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (defaultValue == null)
        {
            if (playlist != null)
            {
                defaultValue = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                defaultValue = audioService.getShuffleMode();
            }
            else
            {
                defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultValue;
    }
    /**
     * Loaded and expanded playlists always start with repeat OFF, whatever mode was saved with
     * them.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }
    /**
     * Reads the index saved by saveScrollPosition from the activity's own preferences; with
     * nothing saved it scrolls to the top, position 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), and the playlist's playback state name and current index. playlist.playbackState must
     * be non-null here, since name() is called on it. Runs from onPause and before a refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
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

    private int swatchColor;
    /**
     * A swatch color of -1 means none was found, so the controls strip keeps its background; the
     * text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controlsStrip = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsStrip != null)
            {
                controlsStrip.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * -1 means the tint comes from the toolbar theme; a theme id of 0 means the attribute is
     * missing and primaryColor keeps its current value. The secondary color is the theme's accent,
     * or the primary color without a theme. SRC_IN keeps each icon's shape and replaces its color
     * with primaryColor.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            // take the text color from the toolbar theme
            int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeId));
            }
        }
        else
        {
            this.primaryColor = textColor;
        }

        this.secondaryColor = this.primaryColor;
        int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0)
        {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textThemeId), this.primaryColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackStatusText = (TextView)findViewById(R.id.track_title);
        if (trackStatusText != null)
        {
            trackStatusText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.primaryColor);
        }

        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers any receiver; every registration and unregistration
        // goes through this one manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840674_c75342a4d6_activity_title);
        boolean showingTrackInfoState;

        // Replaces the stub with the radio controls layout. With NO_ID the inflated root keeps
        // whatever id that layout gives it, and onToolbarSwatchReady later looks up
        // R.id.music_controls as a LinearLayout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play, pause and stop are wired here; the prev, next, shuffle and repeat cases in onClick
        // take effect only where something else registers this activity as their listener.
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
        // The RecyclerView must be in the layout, since it is used without a null check;
        // setHasFixedSize lets it skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1)
        {
            themeResId = StationNames.getDefaultIndex(this);
        }
        // Restores the dialog text, flags and status line saved by onSaveInstanceState. A saved
        // in-flight lookup counts as track info showing, which affects the playlist age used
        // below.
        if (savedInstanceState != null)
        {
            showingTrackInfoState = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null)
            {
                showingTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            showingTrackInfoState = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built right here from the resource arrays. When it is already loading or
        // expanding, no new request is sent: a fresh start only recomputes the flags, and an
        // expansion in progress shows the refresh progress until its broadcast arrives.
        if (!Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840674_c75342a4d6_track_types, R.array.Shoutcastradio_1599840674_c75342a4d6_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // try to load a previously saved playlist
                loadPlaylistFile(!showingTrackInfo && !showingTrackInfoState ? PLAYLIST_TIME_LIMIT : 0L);
            }
            else
            {
                // do a normal playlist factory
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = PLAYLIST_FOLDER;
                // The builder returned by fromResources replaces the one created above, so the
                // asset path is set again only if fromResources keeps it.
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Shoutcastradio_1599840674_c75342a4d6_track_files,
                        R.array.Shoutcastradio_1599840674_c75342a4d6_track_titles,
                        R.array.Shoutcastradio_1599840674_c75342a4d6_track_descriptions,
                        R.array.Shoutcastradio_1599840674_c75342a4d6_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = resolvePlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                // The list is ready at once, so the adapter is filled without waiting for any
                // broadcast.
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840674_c75342a4d6_track_types, R.array.Shoutcastradio_1599840674_c75342a4d6_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the ad view if the layout has one
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            lastRotation = disp.getRotation();
        }
        // Applies the theme colors until onToolbarSwatchReady supplies a swatch text color.
        applyThemeColors(-1);
    }
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final int REMOTE_INFO_DIALOG = 3;

    /**
     * Starts playback of one row. The index is set on the activity's list and the item is looked
     * up through the adapter. Nothing more happens without an item or a bound service, though the
     * index has already moved. Otherwise the service gets the list and a play intent with the
     * index; an unbound activity also binds with that intent, and a bound one refreshes the
     * controls at once.
     */
    private void playTrackAt(int index)
    {
        // update the playlist
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // set the audio service to the correct playlist and play from its current position
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // send the intent right away so playback starts immediately
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(playTrackIntent);

            // the broadcast will set the track title when it is received
            trackTitleView = null;
            if (serviceBound == false)
            {
                bindingInProgress = true;
                bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    private static final int REMOTE_PLAYER_DIALOG = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Saves the scroll position first, because the expansion replaces the list and
            // refreshPlaylistAdapter scrolls back to the saved row.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The two shuffle cases leave handled false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_on:
                if (true)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.shuffle_mode_off:
                if (true)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            // Share text is chosen in order: the service's now-playing text, unless it is the
            // no_track string, plus the address for a remote item; then the playlist's current
            // item; and finally the station name. For example, with no service track and current
            // index -1, the text becomes listening_to with the station name.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // if there is an active playlist, share the current track
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    // there is no track in the player,
                    // default to the station name
                    String stationName = StationNames.getName(this, themeResId);

                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                handled = true;
            }
            break;

            case R.id.stop:
                // start a command to stop playback
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Items handled here return true without reaching the superclass; others, including the
        // shuffle items, are passed on.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them, so
     * content that changes between showings is filled in onPrepareDialog rather than here. The
     * info dialog's cancel handler stops the loader and removes the dialog, so the next request
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case REMOTE_PLAYER_DIALOG:
                if (true)
                {
                    // The inflated view is kept in trackInfoView because onPrepareDialog and
                    // onSaveInstanceState look up its children later.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int which)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(final DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    });

                    dialog = builder.create();
                }
                break;

            case REMOTE_INFO_DIALOG:
                if (true)
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(final DialogInterface dialog)
                                {
                                    if (trackInfoLoader != null)
                                    {
                                        trackInfoLoader.cancel(true);
                                        trackInfoLoader = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(REMOTE_INFO_DIALOG);
                                    }
                                }
                            });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Asks the manager to read PLAYLIST_NAME if it is no older than maxAge milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent lookupIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.class);
        lookupIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        lookupIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(lookupIntent);
    }
    /**
     * Runs before each showing of a managed dialog. For the track info dialog it fills the title
     * and hides every other section, heading, divider and text, whose value is null or empty. For
     * the progress dialog it starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case REMOTE_PLAYER_DIALOG:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // An empty or missing title falls back to the track_has_no_title string,
                        // so the title line is never blank.
                        String  title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title),
                                album = trackInfoAlbum,
                                artist = trackInfoArtist,
                                year = trackInfoYear,
                                shoutcastData = trackInfoShoutcast,
                                description = trackInfoDescription;
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            titleText.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (artist == null || artist.length() <= 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(artist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (album == null || album.length() <= 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(album);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (year == null || year.length() <= 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(year);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (shoutcastData == null || shoutcastData.length() <= 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(shoutcastData);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (description == null || description.length() <= 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(
                                        description);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posting delays the scroll until after layout, so the saved
                                    // offset applies to the new description's height.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            case REMOTE_INFO_DIALOG:
                if (true)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item != null)
                    {
                        // Live streams get their information from StreamInfoTask; other items are
                        // read from the asset or from the remote file by the other loaders.
                        boolean lookupStreamInfo = item.type.isLiveStream();
                        if (lookupStreamInfo)
                        {
                            // A stream address that failed last time is not asked again; the
                            // dialog opens with only the item's own title and description.
                            boolean checkValue = isNewLastBadHtml(item.uri);
                            if (checkValue)
                            {
                                // this is a new stream location, so request results from the network
                                pendingTrackInfoItem = item;
                                StreamInfoTask loader = new StreamInfoTask(new StreamInfoTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(final TrackInfo2 result)
                                    {
                                        applyTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode)
                                    {
                                        // Records the failing address so the next request for the
                                        // same stream takes the shortcut above; no dialog is shown
                                        // on this path.
                                        lastBadHtml = url;
                                    }
                                });
                                trackInfoLoader = loader;
                                loader.execute(new String[] { item.uri });
                            }
                            else
                            {
                                // skip asking for stream info, because the last stream location
                                // was known to be invalid
                                applyTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                        else
                        {
                            pendingTrackInfoItem = item;
                            // Both the asset and the remote loaders report through this callback,
                            // which fills artist, album and year from the result.
                            TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                            if (item.isAsset())
                            {
                                AssetInfoTask loader = new AssetInfoTask(callback);
                                trackInfoLoader = loader;
                                try
                                {
                                    String assetPath = item.uri;
                                    // An asset path gets the playlist's asset folder prepended
                                    // when one is set; for example, "song.mp3" in folder "music"
                                    // becomes "music/song.mp3". Without a playlist the uri is used
                                    // as is.
                                    String playlistFolder = playlist != null ? playlist.folder : null;
                                    if (playlistFolder != null && !"".equals(playlistFolder))
                                    {
                                        assetPath = playlistFolder + "/" + assetPath;
                                    }
                                    // openFd throws for an asset that is missing or stored
                                    // compressed; either case goes to the catch block, which shows
                                    // the dialog with empty data.
                                    AssetFileDescriptor audioFD = getAssets().openFd(assetPath);
                                    loader.execute(new AssetFileDescriptor[] { audioFD });
                                }
                                catch (IOException e)
                                {
                                    // file not found in assets
                                    e.printStackTrace();

                                    // return empty
                                    trackInfoLoader = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null)
                                    {
                                        // Posted to the handler so the dialog switch happens after
                                        // this prepare call has returned.
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                applyTrackInfo(item, TrackInfo2.empty());
                                            }
                                        });
                                    }
                                }
                            }
                            else
                            {
                                RemoteInfoTask loader = new RemoteInfoTask(callback);
                                trackInfoLoader = loader;
                                loader.execute(new String[] { item.uri });
                            }
                        }
                    }
                    else
                    {
                        // With no pending item there is nothing to load, so the progress dialog is
                        // removed on a later turn of the handler.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(REMOTE_INFO_DIALOG);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }
    /**
     * Works only while the service plays this list. The title is written only when no cached title
     * view exists. The time comes from the service, with -1 shown as "0:00". While playing, the
     * progress updater is scheduled one second later, and the play/pause buttons follow the
     * service.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int timePosition = audioService.getPosition();
                String displayTime = timePosition != -1 ? TimeFormatter.format(timePosition) : "0:00";
                setCurrentTimeText(displayTime);
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                String displayTime = "0:00";
                setCurrentTimeText(displayTime);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    // tracks the progress for updating the seek bar and time label
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar unchanged while the label
                        // shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Ignores every broadcast while the service plays another list, so this screen only follows
     * its own list. STATE_CHANGED updates title, buttons, blinking and progress and redraws the
     * rows; the other actions update the position, the now-playing text or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing state extra or a name that is not a PlaybackState
                // constant, so the service must always send the constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing is shown as playing, so Pause appears as soon as a track
                        // starts loading.
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // The seek bar is looked up here because onStop clears it; progress and time
                    // go back to zero.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // set the status text to empty if it is not null
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title currently shows no_track, so a
                // stopped player does not bring back an old track title.
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each start binds the audio service unless it is bound or a bind is pending, binds the cache
     * service (whose connection starts a cache sync), and registers the three receivers. A
     * receiver is created only while its field is null; the playlist receiver can survive onStop,
     * so it is not registered twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // connect to the audio service
        if (serviceBound == false && bindingInProgress == false)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 that the activity writes into the service everywhere
            // else.
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // setup a broadcast receiver to detect playback state
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // setup a broadcast receiver to detect request state
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // setup a broadcast receiver to detect playlist loads
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls right away for the case where the service was still bound from
        // before this start.
        updatePlaybackUi();
    }

    /**
     * Each entry uses the playlist position as its item id and the action as its group id, which
     * is how onContextItemSelected recovers both. An invalid position adds nothing; a null item
     * gets the generic title and no track info entry. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, MENU_ORDER_TOP, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony())
            {
                menu.add(SET_RINGTONE_GROUP, position, MENU_ORDER_TOP, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(SET_NOTIFICATION_SOUND_GROUP, position, MENU_ORDER_TOP, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(SET_ALARM_SOUND_GROUP, position, MENU_ORDER_TOP, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(SHARE_GROUP, position, MENU_ORDER_TOP, R.string.audio_context_menu_share);
            }

        }
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The manager's slot is set to this list before the SAVE intent is sent, so the manager writes
     * the object shown here.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE; without
     * one it assumes telephony.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * An expandable playlist is written out before the activity goes into the background, unless
     * it is still loading or the manager is already saving or expanding it (an expansion saves
     * when it ends). The cache sync is cancelled so it does not touch the adapter afterwards.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skips saving while the manager is saving or expanding, because an expansion saves itself
        // when it finishes.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from the audio service
        if (serviceBound == true)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // unregister the audio service broadcast receiver
        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // unregister the set ringtone broadcast receiver
        if (setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // unregister the playlist manager broadcast receiver
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next access look them up again by id.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Stops any info loader so its result does not try to show a dialog on a destroyed
        // activity; the service reference and the blinker are released as well.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        if (playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that,
     * startProgressWhenReady is set so onCreateOptionsMenu starts the progress once the item is
     * created.
     */
    private void showRefreshProgress()
    {
        boolean animationWait = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animationWait = false;
        }
        this.startProgressWhenReady = animationWait;
    }
    /**
     * Collapses the refresh item if present and clears the deferred flag, so a later menu rebuild
     * does not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The item id is a playlist position, set by onCreateItemContextMenu, and the group id selects
     * the action. NO_ID goes to the superclass. Pause and stop build a control intent that is sent
     * after the switch; the other groups act directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != View.NO_ID)
        {
            int groupId = item.getGroupId();
            if (groupId == TRACK_INFO_MENU_GROUP)
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null)
                    {
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the right loader for this row.
                        pendingTrackInfoItem = ai;
                        showDialog(REMOTE_INFO_DIALOG);
                    }
                }
                return true;
            }
            Intent controlIntent = null;
            switch (groupId)
            {
                case SET_RINGTONE_GROUP:
                    if (canSetRingtone)
                    {
                        // Write-settings access comes first; only with it does the storage
                        // permission step follow, and that step sets the sound once both are
                        // granted.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(SET_RINGTONE_REQUEST, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(SET_RINGTONE_REQUEST, id);
                        }
                    }
                    break;

                case SET_NOTIFICATION_SOUND_GROUP:
                    if (canSetNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(SET_SOUND_REQUEST, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(SET_SOUND_REQUEST, id);
                        }
                    }
                    break;

                case SET_ALARM_SOUND_GROUP:
                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(SET_ALARM_SOUND_REQUEST, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(SET_ALARM_SOUND_REQUEST, id);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (canShare)
                    {
                        Intent share = null;
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(id);
                            if (ai != null)
                            {
                                // If the text is empty the station name is used instead.
                                String shareText = buildNowPlayingText(ai);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeResId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;

                // Downloads a track and plays it when done. A PendingIntent for the service's play
                // action carries the index, player type, playlist id, manager prefix, title and a
                // second PendingIntent that loads PLAYLIST_NAME. Each gets its own code from
                // RequestCodes.next(), since PendingIntents differing only in extras would
                // otherwise match and replace each other. The bound cache service receives it
                // directly; otherwise a DOWNLOAD intent starts the service.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(ai.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case SET_PRECACHE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            // Without a bound cache service the download is requested through a
                            // DOWNLOAD intent with auto-play off; with one, startDownload is
                            // called directly.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(ai.uri);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null)
                        {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                case PLAY_TRACK_MENU_GROUP:
                case PLAY_TRACK_ALT_MENU_GROUP:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_TRACK_MENU_GROUP:
                    // Pause and stop act only on the service's current track of this list; any
                    // other row leaves controlIntent null and nothing is sent.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                case STOP_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                // For the service's current track this takes the service's track back to its start and zeroes its cache
                // progress. For any other track only the cache progress is zeroed. With no cache
                // service and no match, nothing happens and the list is not redrawn.
                case RESET_STATE_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        boolean play = true;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            play = false;
                        }
                        else if (audioCacheService != null)
                        {
                            // the track is not currently in use,
                            // so just reset its cache progress
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            play = false;
                        }
                        if (play == false)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file for the row, through the bound service when available or
                // otherwise through a DELETE intent to the cache service.
                case SET_CLEAR_CACHE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCache(ai.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only the pause and stop cases set a control intent; it is sent here after the
            // switch.
            if (controlIntent != null)
            {
                startService(controlIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid
     * position and an item that is not a live stream; a ringtone also needs a phone radio. The
     * item, the playlist folder and the RingtoneManager type go to SetRingtoneService, and each
     * failed check shows its own toast.
     */
    private void setAsSound(int position, int type)
    {
        // check if writing to external storage is possible
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (ai != null)
                {
                    if (ai.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean canSetRingtone = true;
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            canSetRingtone = false;
                        }
                        if (canSetRingtone)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means external storage is present with read and write access; a read-only
        // mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type)
    {
        int stringResId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }
    private static String getAnalyticsEventName()
    {
        StringBuilder sb = new StringBuilder();
        return sb.append("Radio").toString().toLowerCase() + "_event";
    }

    /**
     * Called when the system write-settings screen returns. The result code is not used;
     * canWriteSettings is asked again, and with the grant present the stored pair continues to the
     * storage permission step, otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ANDROID_6_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant sets the sound for the stored position with the type chosen by the request code. An
     * empty result array, as for an interrupted request, counts as a denial. The pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the list position when the user leaves, so restoreScrollPosition can
        // return to it.
        saveScrollPosition();
        configRetained = false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to stay visible in the toolbar with its icon; with
        // showShareItem false it is removed.
        if (showShareItem)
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
        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed starts its progress now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a lookup is in flight; its presence after
        // recreation makes onCreate treat track info as showing.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                // save the current scroll position of the scroll view, so that it can be restored later
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status leads to a new
        // expansion, a SAVED one to a reload of a file up to a day old, and any other status
        // changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // expand the playlist and update the list
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // setup a task to load asynchronously
                long maxAge = PLAYLIST_TIME_LIMIT;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            if (v.getId() == R.id.play)
            {
                // Play hands the list to the service and starts from the list's current index, or
                // 0 without a list.
                if (audioService != null)
                {
                    // tell the service to start playing from the current playlist position
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    controlIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(controlIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            }
            else if (v.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            }
            else if (v.getId() == R.id.prev)
            {
                // When the service plays this list the step goes to it; otherwise only the
                // displayed list's current index moves and the rows are redrawn.
                // isPlayingCurrentPlaylist being true guarantees audioService is not null.
                if (isPlayingCurrentPlaylist())
                {
                    Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    // refresh the list with the playlist adapter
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
            else if (v.getId() == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    // refresh the list with the playlist adapter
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
            else if (v.getId() == R.id.indicator_shuffle)
            {
                // toggle the current shuffle state
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // The current mode comes from resolvePlaylistMode, so the stored preference
                // decides: SEQUENTIAL turns to SHUFFLE and anything else to SEQUENTIAL, with a
                // toast naming the result.
                boolean setShuffleOn = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                if (setShuffleOn)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, getString(setShuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
            }
            else if (v.getId() == R.id.indicator_repeat)
            {
                // toggle the current repeat state
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        // change it to single, and tell it to repeat the current item
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // change it to all, and tell it to repeat all items
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // change it to off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    /**
     * Builds "Title (Album, Artist, Year)" with missing parts left out, then appends the address
     * for remote items. For example, title "Song", artist "Band", year "1999" and no album give
     * "Song (Band, 1999)". An item without a title falls back to its address, and a null item
     * gives an empty string. The result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String itemTitle = item.title,
                        itemAlbum = item.album,
                        itemArtist = item.artist,
                        itemYear = item.year;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0,
                        haveArtist = itemArtist != null && itemArtist.length() > 0,
                        haveYear = itemYear != null && itemYear.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    nowPlayingText = itemTitle + " (";
                    if (haveAlbum)
                    {
                        nowPlayingText += itemAlbum;
                        if (haveArtist)
                        {
                            nowPlayingText += ", " + itemArtist;
                        }
                        if (haveYear)
                        {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        nowPlayingText += itemArtist;
                        if (haveYear)
                        {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlayingText += itemYear;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = itemTitle;
                }
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, small enough to compute in int
     * before widening to long.
     */
    private static final long PLAYLIST_TIME_LIMIT = 24 * 60 * 60 * 1000;

    /**
     * Context menu group ids; onCreateItemContextMenu assigns them and onContextItemSelected
     * switches on them, so the two must stay in step.
     */
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int SET_PRECACHE_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int PLAY_TRACK_ALT_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int RESET_STATE_TRACK_MENU_GROUP = 18;
    private static final int SET_CLEAR_CACHE_GROUP = 19;

    private static final int MENU_ORDER_TOP = 0;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int ANDROID_6_REQUEST_CODE = 50;

    /**
     * Runtime permission request codes; onRequestPermissionsResult maps them back to the sound
     * type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    /**
     * Fills the track info dialog with only the item's title and description, clears the loader
     * state, removes the progress dialog (id 3, REMOTE_INFO_DIALOG) and shows the info dialog (id
     * 2, REMOTE_PLAYER_DIALOG).
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Shoutcastradio_1599840674_c75342a4d6 activity;

        ShowTrackInfoRunnable(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoLoader = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog (id 3) and reports with a toast that no track information could
     * be loaded.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1599840674_c75342a4d6 activity;

        TrackInfoErrorRunnable(Shoutcastradio_1599840674_c75342a4d6 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Result callback for the asset and remote info loaders. It removes the progress dialog, takes
     * artist, album and year from the result, or blanks them when it is null, empties the stream
     * section, and shows the info dialog (id 2) scrolled to the top.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final AudioItem item;
        final Shoutcastradio_1599840674_c75342a4d6 activity;

        TrackInfoLoadCallback(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.trackInfoLoader = null;
            activity.trackInfoTitle = item.title;
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackInfoItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Stream info listener that passes results to applyTrackInfo and records the failing address
     * for the skip check in isNewLastBadHtml.
     */
    static final class TrackResultListener implements StreamInfoTask.ResultListener {
        final AudioItem item;
        final Shoutcastradio_1599840674_c75342a4d6 activity;

        TrackResultListener(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackInfo) {
            activity.applyTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String badHtml, int id) {
            // The stream address is kept only for error codes -1 and -3; other errors are ignored.
            if (id == -3 || id == -1) {
                activity.lastBadHtml = badHtml;
            }
        }
    }
}
