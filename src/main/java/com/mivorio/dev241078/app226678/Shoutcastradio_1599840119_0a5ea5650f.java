/*
 * Radio screen: it gets its playlist either straight from resource arrays or through its
 * PlaylistManager service, which loads, expands and saves a playlist file, and it hands that
 * playlist to the AudioService. onStart binds the audio and cache services and registers two local
 * receivers, and onStop undoes most of that; every playback command goes to the service as a start
 * intent, and the screen's buttons, time text and list follow the service's broadcasts. The
 * playlist field is shared with the service whenever the two are the same list, and shuffle and
 * repeat changes are written to both. The context menu's track info item opens progress dialog 3,
 * whose preparation starts a fetch task; its result arrives through listener objects built with
 * this activity and ends in dialog 2. Once the cache is bound, CacheSyncTask brings the cache
 * marks into line with disk and player.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio screen that lists the station playlist, drives the bound AudioService through start
 * intents and reflects its state from local broadcasts. A track's info is fetched behind progress
 * dialog 3 and shown in info dialog 2.
 */
public class Shoutcastradio_1599840119_0a5ea5650f extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The same file name is used for loading, saving, expanding and the load intent passed to the
     * service.
     */
    private static final String PLAYLIST_FILE = "Shoutcastradio_1599840119_0a5ea5650f_playlist.json";
    /**
     * Actions sent to the manager and broadcasts received from it carry this prefix; their extras
     * carry EXTRA_PREFIX.
     */
    private static final String MANAGER_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840119_0a5ea5650f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; either one stops onStart from binding again, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; only an expandable playlist
     * can be refreshed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records a request for refresh progress made before the menu existed, so onCreateOptionsMenu
     * can apply it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Holds the running CacheSyncTask, so onStop can cancel it.
     */
    private CacheSyncTask expandTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created along with the activity on the main thread, so posted runnables touch views and
     * dialogs there.
     */
    private final Handler handler = new Handler ();
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Runs while playback is paused; each tick flips the time view between shown and hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer (new Runnable ()
    {
        @Override
        public void run ()
        {
            // Each call flips the state, so the time text blinks at whatever rate BlinkTimer calls
            // it.
            currentTimeView.setVisibility (currentTimeView.getVisibility () == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /**
     * Shows the service's position on the seek bar and time text, and comes back every 1000 ms
     * for as long as the service is playing.
     */
    private Runnable progressUpdater = new Runnable ()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                int pos = audioService.getPosition ();
                seekBar.setProgress (pos);
                // A -1 position, before a track has started, shows as "0:00".
                setTimeText (pos != -1 ? TimeFormatter.format (pos) : "0:00");
                if (audioService.isPlaying ())
                {
                    // The loop reposts itself only while playing, so it ends by itself after a
                    // pause or stop.
                    seekBar.postDelayed (this, 1000);
                }
            }
        }
    };

    // Filled by showTrackInfo and ShowTrackInfoCallback and ShowTrackInfoRunnable, read when dialog 2 is prepared.
    String dialogTitle;
    /**
     * The strings are saved in onSaveInstanceState, so an open dialog 2 can be filled again after
     * the activity is recreated.
     */
    String dialogArtist;
    String dialogAlbum;
    String dialogYear;
    String dialogComment;
    String dialogDescription;
    /**
     * True from the moment a result is ready until dialog 2 is dismissed with OK or cancelled;
     * onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean trackInfoReady;
    /**
     * Reset to 0 for each new result and applied after dialog 2 lays out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info was asked for; preparing dialog 3 reads it to choose and start the
     * fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in progress, kept so that cancelling dialog 3 or destroying the screen can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * The stream uri whose status fetch last failed (ShowTrackInfoResultListener records it); its status page is not
     * queried again.
     */
    volatile String streamInfoError;
    /**
     * Inflated when dialog 2 is created and filled each time it is prepared.
     */
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840119_0a5ea5650f_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id.
            controlsStub.setInflatedId(-1);
            controlsStub.inflate();
        }
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        // Buttons missing from the inflated layout are skipped.
        for (int id : buttons)
        {
            View button = findViewById(id);
            if (button != null)
            {
                button.setOnClickListener(this);
            }
        }
        currentTimeView = (TextView) findViewById (R.id.time_current);
        seekBar = (SeekBar) findViewById (R.id.seekbar);

        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        recyclerView.setLayoutManager (new LinearLayoutManager (this));

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState.
            trackInfoReady = savedInstanceState.getBoolean ("ShowingTrackInfo");
            streamInfoError = savedInstanceState.getString ("LastBad7Html");
            dialogTitle = savedInstanceState.getString ("TrackInfoTitle");
            dialogArtist = savedInstanceState.getString ("TrackInfoArtist");
            dialogAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            dialogYear = savedInstanceState.getString ("TrackInfoYear");
            dialogComment = savedInstanceState.getString ("TrackInfoShoutcast");
            dialogDescription = savedInstanceState.getString ("TrackInfoDescription");
        }

        // Whether the playlist must be expanded depends on the track type and file arrays.
        playlistExpandable = Playlist.isExpandable (this,
                R.array.Shoutcastradio_1599840119_0a5ea5650f_track_types,
                R.array.Shoutcastradio_1599840119_0a5ea5650f_track_files);
        needRefreshAction = playlistExpandable;
        // While the manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver.
        if (Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.isLoadingOrExpanding (this))
        {
            // Progress is shown for an expansion only; a plain load shows none.
            if (Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.isExpanding (this))
            {
                expandRefreshAction ();
            }
        }
        else if (playlistExpandable)
        {
            // The saved playlist file is used for one day (86400000 ms), then expanded anew.
            loadPlaylistFile (86400000L);
        }
        else
        {
            // A playlist that needs no expansion is built at once from the four arrays, without
            // the manager or a saved file.
            playlist = newPlaylistBuilder ().fromResources (this,
                    R.array.Shoutcastradio_1599840119_0a5ea5650f_track_files,
                    R.array.Shoutcastradio_1599840119_0a5ea5650f_track_titles,
                    R.array.Shoutcastradio_1599840119_0a5ea5650f_track_descriptions,
                    R.array.Shoutcastradio_1599840119_0a5ea5650f_track_types).build ();
            refreshPlaylistView ();
        }

        // The volume keys on this screen control the music stream the service plays on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    private Playlist.PlaylistExpander newPlaylistBuilder ()
    {
        // Each playlist this screen builds starts sequential with repeat off.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's full name, the same for every instance of the screen;
        // downloadAndPlay sends it so the service can tell whether it already holds this list.
        builder.id = this.getClass ().getName ();
        return builder;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // Saved so onCreate can restore the dialog state.
        outState.putBoolean ("ShowingTrackInfo", trackInfoReady);
        outState.putString ("LastBad7Html", streamInfoError);
        outState.putString ("TrackInfoTitle", dialogTitle);
        outState.putString ("TrackInfoArtist", dialogArtist);
        outState.putString ("TrackInfoAlbum", dialogAlbum);
        outState.putString ("TrackInfoYear", dialogYear);
        outState.putString ("TrackInfoShoutcast", dialogComment);
        outState.putString ("TrackInfoDescription", dialogDescription);
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Shoutcastradio_1599840119_0a5ea5650f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        return parentChecker.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The bind happens only once per onStart and onStop cycle; onStop clears both flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, and onStop unbinds it when the connection
        // arrived.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A receiver is registered only when none is held, so a second onStart cannot register it
        // twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver ();
            broadcastManager.registerReceiver (audioReceiver, filter);
        }
        // The playlist receiver may still be registered from an earlier start, when onStop left it
        // waiting for a load.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction (MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction (MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction (MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            broadcastManager.registerReceiver (playlistReceiver, filter);
        }

        // When the service is already bound, the controls show its state at once; otherwise
        // onServiceConnected does this.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and exists, and the manager is not
        // already saving or expanding.
        if (playlistExpandable && playlist != null && ! Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (expandTask != null)
        {
            // Cancelled so the sync does not keep reading this screen's fields after it stops.
            expandTask.cancel (true);
            expandTask = null;
        }
        if (serviceBound)
        {
            // The flags are cleared so the next onStart binds again.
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
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker may have left the time hidden, so it is made visible again.
        titleBlinker.stop ();
        currentTimeView.setVisibility (View.VISIBLE);
        // Ends the one-second progress loop.
        seekBar.removeCallbacks (progressUpdater);
        // Hides refresh progress; an expansion still running reports later through the receiver.
        collapseRefreshAction ();
    }

    @Override
    public void onDestroy ()
    {
        // Stops a running info fetch so it cannot report to a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // Removes a playlist receiver that onStop kept while a load was pending.
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy ();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);
        // The share item is always removed.
        menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            // The item is kept so later progress can expand and collapse it, and a request made
            // before the menu existed is applied now.
            refreshItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady)
            {
                expandRefreshAction ();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId ())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping goes through a start intent, as for every playback command.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass ()));
                }
                return true;
            case R.id.refresh:
                expandPlaylist ();
                return true;
            case R.id.goto_current_track:
                // The list scrolls only when the service plays this screen's playlist and has a
                // track.
                if (isServiceUsingPlaylist () && audioService.hasTrack ())
                {
                    recyclerView.scrollToPosition (audioService.getPlaylist ().getCurrentIndex ());
                }
                else
                {
                    Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                }
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices change modes without a toast, since the message is null.
                setPlayOrder (Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setPlayOrder (Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode (Playlist.RepeatMode.OFF, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Before the menu exists, the request is remembered for onCreateOptionsMenu.
     */
    private void expandRefreshAction ()
    {
        // Expanding the action view shows the refresh progress.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView (refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction ()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView (refreshItem);
        }
        // Cleared in every case, so a menu created later does not show progress that has ended.
        startProgressWhenReady = false;
    }

    /**
     * Puts this screen's playlist and the service's playlist on the same shuffle mode; a non-null
     * message is toasted.
     */
    private void setPlayOrder (Playlist.ShuffleMode mode, String message)
    {
        // The screen's and the service's playlists may be different objects, so each one is set;
        // when they are the same object it is just set twice.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist () != null)
        {
            audioService.getPlaylist ().shuffleMode = mode;
        }
        if (message != null)
        {
            Toast.makeText (this, message, Toast.LENGTH_SHORT).show ();
        }
    }

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        // The service ignores this when it holds no playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        if (message != null)
        {
            Toast.makeText (this, message, Toast.LENGTH_SHORT).show ();
        }
    }

    private boolean isServiceUsingPlaylist ()
    {
        // True only when the service is bound, this screen has a playlist, and isSamePlaylist
        // matches it with the service's.
        return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ());
    }

    private void refreshPlaybackUi()
    {
        // When the service plays another list, the controls are left as they are.
        if (isServiceUsingPlaylist())
        {
            if (audioService.hasTrack ())
            {
                setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying())
                {
                    // Starts the one-second progress loop, which keeps itself going while playing.
                    seekBar.removeCallbacks(progressUpdater);
                    // Removing a queued run first keeps only one progress loop running.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The pause button shows only while this list is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons (boolean playing)
    {
        // For example, while the service plays another screen's list, the play button stays
        // visible here.
        boolean showPause = playing && isServiceUsingPlaylist ();
        findViewById (R.id.play).setVisibility (showPause ? View.GONE : View.VISIBLE);
        findViewById (R.id.pause).setVisibility (showPause ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle (String title)
    {
        TextView trackTitleView = (TextView) findViewById (R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText (title);
        }
    }

    private void setTimeText (String time)
    {
        currentTimeView.setText (time);
    }

    private void refreshPlaylistView ()
    {
        if (recyclerView.getAdapter () == null)
        {
            // The adapter is created once; later playlists are handed to the same adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840119_0a5ea5650f));
        }
        else
        {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Hands the playlist to the service (player type 3, autoplay off) and starts its play action
     * with the track index.
     */
    private void playTrack (int position)
    {
        // Ignored until the service is bound and the position lies in the playlist.
        if (playlist == null || audioService == null || ! playlist.isValidIndex (position))
        {
            return;
        }
        playlist.setCurrentIndex (position);
        // The playlist is handed over directly, so the intent needs no PLAYLIST_ID and the service
        // plays from this object.
        audioService.setPlaylist (playlist);
        audioService.playerType = 3;
        // Turning autoPlay off keeps a pending load in the service from starting another track
        // afterwards.
        audioService.setAutoPlay (false);
        Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
        intent.putExtra ("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
        startService (intent);
        // The controls refresh at once; the new state arrives later through STATE_CHANGED.
        refreshPlaybackUi();
    }

    @Override
    public void onItemClick (int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrack (position);
        }
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex (position))
        {
            AudioItem item = playlist.getItem (position);
            if (item != null)
            {
                menu.setHeaderTitle (item.title);
                // Group 6 marks the info item and the item id carries the row position;
                // onContextItemSelected reads both.
                menu.add (6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 goes to the base class.
        int position = item.getItemId ();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = playlist != null ? playlist.getItem (position) : null;
        // Only items that report themselves downloadable and are not live streams can be
        // downloaded.
        boolean downloadable = audioItem != null && audioItem.isDownloadable () && ! audioItem.type.isLiveStream ();
        // The group picks the action: 6 track info, 11 download and play, 12 download, 13 cancel a
        // download, 19 delete the cached copy.
        switch (item.getGroupId ())
        {
            case 6:
                if (audioItem != null)
                {
                    pendingTrackInfoItem = audioItem;
                    // Dialog 3's preparation reads pendingTrackInfoItem and starts the fetch.
                    showDialog (3);
                }
                break;
            case 11:
                if (downloadable)
                {
                    downloadAndPlay (position, audioItem);
                }
                break;
            case 12:
                // A bound cache service is called directly; otherwise a command intent starts the
                // service with the uri.
                if (downloadable && cacheService != null)
                {
                    cacheService.startDownload (audioItem.uri);
                }
                else if (downloadable)
                {
                    Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                    // AUTOPLAY false: the file is downloaded but not played.
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (audioItem != null && cacheService != null)
                {
                    // Cancelling needs the bound service; without it nothing happens.
                    cacheService.cancelDownload (audioItem.uri);
                }
                break;
            case 19:
                if (audioItem != null && cacheService != null)
                {
                    cacheService.deleteCache (audioItem.uri);
                }
                else if (audioItem != null)
                {
                    Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Has the cache download the track, handing it a service intent that plays the track from
     * this playlist once the file is there; the service loads the playlist file when it holds
     * another list.
     */
    private void downloadAndPlay (int position, AudioItem audioItem)
    {
        // The playlist id makes the service's onStartCommand load this list through
        // requestPlaylist when it holds a different one, and use the index once it is loaded.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.actionPrefix());
        if (audioItem.title != null && ! audioItem.title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", audioItem.title);
        }
        // The service sends this pending load intent from requestPlaylist, so the manager loads
        // the saved file and onPlaylistLoaded plays the track.
        Intent loadIntent = Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        // A fresh request code each time, so a later intent does not replace an earlier one.
        PendingIntent play = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
        if (cacheService != null)
        {
            // The bound service gets the pending play intent directly.
            cacheService.download (audioItem.uri, false, true, play);
        }
        else
        {
            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
            // With AUTOPLAY true, the cache service gets the play intent to send once the download
            // finishes.
            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", play);
            startService(downloadIntent);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // The play button hands over the playlist and asks for its current track, or
                    // track 0 with no playlist. When the service is paused on that same track it
                    // resumes instead of restarting.
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass ());
                    intent.putExtra ("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass ()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass ()));
                }
                break;
            case R.id.prev:
                if (isServiceUsingPlaylist())
                {
                    // When the service plays this list, previous goes through it; otherwise only
                    // the screen's current index moves and the list is redrawn.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass ()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case R.id.next:
                if (isServiceUsingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass ()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case R.id.indicator_shuffle:
                // With no playlist, shuffle is treated as off, so the first tap turns it on.
                if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlayOrder (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlayOrder (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then closes the progress dialog (3) and opens the info
     * dialog (2) through the handler. An empty result gives only title and description; otherwise
     * the song title follows the item title after a blank line and the status section is filled.
     */
    void showTrackInfo (final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Cleared at once, so cancelling dialog 3 after a result has arrived no longer cancels
        // anything.
        infoTask = null;
        pendingTrackInfoItem = null;
        // The dialog work is posted to the handler so it runs on the main thread.
        handler.post (new Runnable()
        {
            @Override
            public void run()
            {
                // Dismisses the progress dialog and discards it, so the next request creates it
                // afresh.
                removeDialog (3);
                dialogTitle = audioItem.title;
                dialogComment = "";
                // The != test compares references, so only the very object returned by
                // TrackInfo2.empty() counts as an empty result.
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String newLine = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle ().length () > 0)
                    {
                        // For example, item title "Jazz FM" and song title "Blue" give "Jazz FM",
                        // a blank line, then "Blue".
                        dialogTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle ();
                    }
                    // A nonzero status shows as online; the listener counts and bitrate follow on
                    // separate lines.
                    dialogComment = getString (trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString (R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                            + getString (R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                            + getString (R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                            + getString (R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // Status info has no artist, album or year, so those sections are hidden.
                dialogArtist = "";
                dialogAlbum = "";
                dialogYear = "";
                dialogDescription = audioItem.description;
                trackInfoScrollY = 0;
                // Set before showDialog(2), because onPrepareDialog fills the dialog only when
                // this is true.
                trackInfoReady = true;
                showDialog (2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // After a result infoTask is null, so a late cancel does nothing.
                        if (infoTask != null)
                        {
                            infoTask.cancel (true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog (3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate (R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK and on cancel means a recreated activity
                            // does not fill the dialog again.
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            trackInfoReady = false;
                        }
                    })
                    .create ();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 gets its texts, each section hidden when its text is empty. Preparing dialog 3
     * starts the fetch: a live stream's status page (unless that uri failed before), otherwise the
     * asset's or remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while a result is ready and its view exists.
        if (id == 2 && trackInfoReady && trackInfoView != null)
        {
            ((TextView) trackInfoView.findViewById (R.id.title_text)).setText (
                    dialogTitle != null && dialogTitle.length () > 0 ? dialogTitle : getString (R.string.track_has_no_title));
            showSection (R.id.artist_heading, R.id.artist_line, R.id.artist_text, dialogArtist);
            showSection (R.id.album_heading, R.id.album_line, R.id.album_text, dialogAlbum);
            showSection (R.id.year_heading, R.id.year_line, R.id.year_text, dialogYear);
            showSection (R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, dialogComment);
            showSection (R.id.description_heading, R.id.description_line, R.id.description_text, dialogDescription);
            final View scrollView = trackInfoView.findViewById (R.id.scrollview);
            // Posted so the scroll is applied after the view has been laid out.
            scrollView.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    scrollView.scrollTo (0, trackInfoScrollY);
                }
            });
        }
        else if (id == 3)
        {
            final AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem == null)
            {
                // With no item to look up, the failure runnable is posted instead of a fetch.
                handler.post (new Shoutcastradio_1599840119_0a5ea5650f$UnableToGetTrackInfoRunnable (this));
            }
            else if (currentItem.type.isLiveStream ())
            {
                // A uri whose status fetch failed before is not fetched again; the empty result
                // shows title and description at once.
                if (currentItem.uri != null && ! currentItem.uri.equals (streamInfoError))
                {
                    StreamInfoTask task = new StreamInfoTask (new Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoResultListener (this, currentItem));
                    // Stored so cancelling dialog 3 can stop the task.
                    infoTask = task;
                    task.execute (currentItem.uri);
                }
                else
                {
                    showTrackInfo (currentItem, TrackInfo2.empty ());
                }
            }
            else
            {
                TrackInfoCallback listener = new Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoCallback (this, currentItem);
                if (currentItem.isAsset ())
                {
                    AssetInfoTask task = new AssetInfoTask (listener);
                    infoTask = task;
                    try
                    {
                        // An asset path is prefixed with the playlist folder when it has one.
                        String path = currentItem.uri;
                        if (playlist != null && playlist.folder != null && ! "".equals (playlist.folder))
                        {
                            path = playlist.folder + "/" + path;
                        }
                        // The descriptor goes to the task, which reads the asset's tags.
                        AssetFileDescriptor afd = getAssets ().openFd (path);
                        task.execute (afd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace ();
                        // A missing asset still gets a dialog, shown through
                        // ShowTrackInfoRunnable.
                        handler.post (new Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoRunnable (this, currentItem));
                    }
                }
                else
                {
                    RemoteInfoTask task = new RemoteInfoTask (listener);
                    infoTask = task;
                    task.execute (currentItem.uri);
                }
            }
        }
    }

    private void showSection (int headingId, int lineId, int textId, String text)
    {
        // Null or empty text hides the heading, rule line and text together.
        int visibility = text != null && text.length () > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById (headingId).setVisibility (visibility);
        trackInfoView.findViewById (lineId).setVisibility (visibility);
        TextView textView = (TextView) trackInfoView.findViewById (textId);
        textView.setText (text);
        textView.setVisibility (visibility);
    }

    /**
     * Hands the manager a template playlist through its static slot, then has it expand from the
     * resource arrays and save the result. The refresh progress runs until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist ()
    {
        // The application context lets the command outlive this screen.
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.class);
        // The template goes into the manager's static slot before the service starts, so the
        // expansion finds it.
        Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.setCurrentPlaylist (newPlaylistBuilder ().build ());
        intent.putExtra (EXTRA_PREFIX + "FILES_RES_ID", R.array.Shoutcastradio_1599840119_0a5ea5650f_track_files);
        intent.putExtra (EXTRA_PREFIX + "TITLES_RES_ID", R.array.Shoutcastradio_1599840119_0a5ea5650f_track_titles);
        intent.putExtra (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840119_0a5ea5650f_track_descriptions);
        intent.putExtra (EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840119_0a5ea5650f_track_types);
        intent.putExtra (EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The expanded list is saved to the playlist file, which later loads can reuse.
        intent.putExtra (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction ();
    }

    private void savePlaylist ()
    {
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The static slot is filled before the service starts, so SAVE finds this playlist.
        Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A file older than maxAge ms, or missing, comes back as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistFile (long maxAge)
    {
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The manager checks the file's age against this value.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Takes the manager's playlist as this screen's, and hands it to the service, with the index
     * of the item the service plays, when the service has none or plays this one.
     */
    private void adoptManagerPlaylist ()
    {
        // The manager leaves its result in the static slot.
        Playlist loadedPlaylist = Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist == null)
        {
            return;
        }
        // needUpdate is worked out before playlist is replaced, so it compares the service's list
        // with the screen's old list.
        boolean needUpdate = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        playlist = loadedPlaylist;
        // Each adopted playlist starts sequential with repeat off, whatever modes the manager's
        // copy had.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        refreshPlaylistView ();
        if (needUpdate)
        {
            AudioItem current = audioService.getCurrentItem();
            // indexOfUri's result is kept only when isValidIndex accepts it, so the new list's
            // current index follows the track the service plays.
            if (current != null && playlist.isValidIndex(playlist.indexOfUri(current.uri)))
            {
                playlist.setCurrentIndex(playlist.indexOfUri(current.uri));
            }
            audioService.setPlaylist (playlist);
            // The screen sets player type 3 whenever it hands a playlist to the service.
            audioService.playerType = 3;
        }
        refreshPlaybackUi();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's; one holding
                // the same list gives the screen its own object, so both share one playlist and
                // the service's current index and state show in the list.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                    refreshPlaylistView ();
                }
            }
            refreshPlaybackUi();
            // A service already paused on this list starts the blinking at once.
            if (isServiceUsingPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
            {
                titleBlinker.start ();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another screen's playback are ignored.
            if (! isServiceUsingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                // The pause button also shows while Preparing, so a track that is starting can be
                // paused.
                updatePlayPauseButtons (audioService.isPlaying ()
                        || audioService.getState () == AudioService.PlaybackState.Preparing);
                // The service sends the state's name(), so valueOf gives back the constant.
                switch (AudioService.PlaybackState.valueOf (intent.getStringExtra ("com.mivorio.dev241078.app226678.extra.STATE")))
                {
                    case Paused:
                        titleBlinker.start ();
                        break;
                    case Playing:
                        titleBlinker.stop ();
                        currentTimeView.setVisibility (View.VISIBLE);
                        refreshPlaybackUi ();
                        break;
                    default:
                        // Stopped or preparing: the time is reset and shown steadily.
                        titleBlinker.stop ();
                        currentTimeView.setVisibility (View.VISIBLE);
                        seekBar.setProgress (0);
                        setTimeText ("0:00");
                        break;
                }
                // The list is redrawn so rows can show the new state.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string.
                setTrackTitle(status == null || status.length() == 0 ? getString(R.string.no_track) : status);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // The error message replaces the title line.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // The loaded playlist becomes the screen's and is handed to the service where that
                // applies.
                adoptManagerPlaylist ();
                // Saves at once, which also renews the file against the one-day maximum age.
                savePlaylist ();
            }
            else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist ();
            }
            else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // Adopting the expanded list ends the refresh progress.
                adoptManagerPlaylist ();
                collapseRefreshAction ();
            }
            else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action))
            {
                String statusValue = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // Only an expansion error ends the refresh progress; other errors leave the screen
                // as it is.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusValue))
                {
                    collapseRefreshAction ();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is the one AudioService looks up in play, so downloads made
            // here are found there.
            cacheService.switchToFile("audio_cache.dat");
            // This screen's own cache entries are merged into the shared map.
            cacheService.loadAndMerge("Shoutcastradio_1599840119_0a5ea5650f_cache.dat");
            // The sync starts only once the cache service is available; the activity is assigned
            // before execute, since doInBackground reads its fields.
            expandTask = new CacheSyncTask(); expandTask.activity = Shoutcastradio_1599840119_0a5ea5650f.this; expandTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
        }
    };

    /**
     * Reconciles the cache entries of the playlist's items with the files on disk and with the
     * player, off the UI thread; returns true when an entry changed, so the list is redrawn.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set before execute; the task reads the screen's playlist, cache and service through it.
         */
        Shoutcastradio_1599840119_0a5ea5650f activity;

        @Override
        protected Boolean doInBackground (Object... params)
        {
            boolean stateChanged = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if (playlist == null || cache == null)
            {
                return false;
            }
            // With caching off, no file counts as present, so every complete entry is marked
            // incomplete.
            boolean keepFiles = CachePrefs.isCacheEnabled();
            // When the service plays another list, or is not bound, an empty item stands in, so no
            // row counts as playing.
            AudioItem currentItem = player != null && playlist.isSamePlaylist(player.getPlaylist())
                    ? player.getCurrentItem() : AudioItem.empty();
            // A cancelled task stops between items.
            for (int i = 0; i < playlist.size() && ! isCancelled(); i++)
            {
                AudioItem item = playlist.getItem(i);
                // Items without a cache entry are skipped.
                if (item == null || ! cache.hasItem(item.uri))
                {
                    continue;
                }
                CacheItem cacheItem = cache.getCacheItem(item.uri);
                // The file counts as present only when caching is on, the entry has a file name,
                // and that file exists.
                boolean haveFile = keepFiles && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                        && new File(cache.getFilePath(cacheItem.fileName)).exists();
                // A complete entry whose file is gone becomes incomplete. A DOWNLOADED entry not
                // yet marked complete becomes complete if its file exists, otherwise its state
                // returns to NONE.
                if (cacheItem.complete && ! haveFile)
                {
                    cache.setComplete(item.uri, false);
                    stateChanged = true;
                }
                else if (! cacheItem.complete && cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                    if (haveFile)
                    {
                        cache.setComplete(item.uri, true);
                    }
                    else
                    {
                        cache.setState(item.uri, CacheItem.CacheState.NONE);
                    }
                    stateChanged = true;
                }
                // A PLAYING or STREAMING mark on any item but the one the service plays becomes
                // STOPPED.
                if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
                        && ! item.isSameAs(currentItem))
                {
                    // The cacheItem fields read above are not read again after these writes, so
                    // later checks see the entry's earlier values.
                    cache.setState(item.uri, CacheItem.CacheState.STOPPED);
                    stateChanged = true;
                }
                // The item the service plays takes its state from it: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (player != null && item.isSameAs(currentItem) && player.isPlaying())
                {
                    // A playing track shows STREAMING when it comes over the network and PLAYING
                    // when it comes from a file.
                    cache.setState(item.uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    stateChanged = true;
                }
                else if (player != null && item.isSameAs(currentItem) && player.isPaused())
                {
                    // A paused track shows PAUSED.
                    cache.setState(item.uri, CacheItem.CacheState.PAUSED);
                    stateChanged = true;
                }
            }
            // True when any entry was written, which makes onPostExecute redraw the list.
            return stateChanged;
        }

        @Override
        protected void onPostExecute (Boolean stateChanged)
        {
            // The list is redrawn only when the task was not cancelled, something changed and an
            // adapter exists.
            if (! isCancelled() && stateChanged && activity.recyclerView.getAdapter() != null)
            {
                activity.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
