/*
 * Drives one radio station screen: a RecyclerView playlist of tracks with play, pause and stop
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for download
 * state. The playlist is built synchronously from resource arrays or loaded asynchronously through
 * Radio83699_PlaylistManager, which hands results back through its static shared playlist and
 * announces them with local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver
 * turns playback broadcasts into title, clock, seek bar and button updates, but only while m()
 * reports that the service holds this same playlist. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them; whichever of the playlist and the
 * service arrives second may start the pending auto-play. Context menu actions cover ringtones
 * behind a two-step permission flow, sharing, downloads, cache control and a track info dialog
 * filled by background lookups.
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
 * An activity representing an audio broadcast medium.
 */
public class Radio83699 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean startupFlag = true;
  /**
   * One static instance is shared by every instance of this activity and is consulted only in
   * isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /* package */ int defaultColor = -1;
  /* package */ boolean showingTrackInfo;
  /**
   * Holds the refresh action only while the options menu keeps it (needRefreshAction);
   * startRefreshAnimation and stopRefreshAnimation expand and collapse it, and while it is null a
   * requested animation is deferred through progressRunning.
   */
  private MenuItem refreshMenuItem;
  /* package */ AudioItem pendingTrackItem;
  /* package */ TrackInfoTask trackInfoTask;
  /* package */ volatile String lastBadHtml;
  /* package */ int trackInfoScrollY;
  /* package */ String trackInfoTitle;
  /* package */ String trackInfoAlbum;
  /* package */ String trackInfoArtist;
  /* package */ String trackInfoYear;
  /* package */ String trackInfoShoutcast;
  /* package */ String trackInfoDescription;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * instance state and compared with the no_track string to decide whether a stop blanks the
   * title.
   */
  private String statusText;
  /**
   * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog and read in
   * onSaveInstanceState to capture the dialog's scroll offset.
   */
  private View trackInfoView;
  /**
   * Result of Playlist.isExpandable; when true the playlist goes through the playlist manager
   * service, onStop saves it and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
   * restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True when a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation then, and the flag survives recreation under the key
   * StartProgressWhenActionReady.
   */
  private boolean progressRunning;
  /**
   * When true, the first track is played as soon as both the playlist and the audio service are
   * available; refreshPlaylistView and onServiceConnected reset it after use.
   */
  private boolean autoExpandPending;
  /**
   * Set only when the cache service connection arrives, so onStop unbinds the cache service only
   * after a successful connection.
   */
  private boolean cacheBound;
  /**
   * Despite its name this holds the list position of the row awaiting a ringtone action, or -1
   * when nothing is pending.
   */
  private int pendingRingtoneType = -1;
  /**
   * Holds the pending sound type (1 ringtone, 2 notification, 3 alarm) used as the permission
   * request code, or -1 when nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private AudioService audioService;
  private CacheConnection adSession;
  private AudioCacheService audioCacheService;
  private Toast toast = null;
  private int primaryColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * A new task is started on each cache service connection and cancelled in onStop so it stops
   * walking the playlist once the activity is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * True between onServiceConnected and onStop; a disconnect clears it but leaves audioService
   * set.
   */
  private boolean serviceBound = false;
  /**
   * Keeps onStart and playTrack from issuing a second bindService while a bind is already in
   * flight; onStop clears it together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * These flags gate both the context menu entries added in onCreateItemContextMenu and the
   * matching handlers in onContextItemSelected; only sharing starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true the share item is pinned to the action bar; otherwise it is removed from the options
   * menu.
   */
  private boolean shareInActionBar = true;
  /**
   * Visibility to apply on the next blink tick; flipped after every tick so the clock alternates.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, the main thread, so results from background
   * track info lookups are posted through it to touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Captured once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * onServiceConnected and refreshPlaylistView first sees both a playlist and the service consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Looked up lazily by setCurrentTime and reused by the blink timer and progressUpdater.
   */
  private TextView currentTimeView; // cache to try to improve performance
  /**
   * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so that
   * updatePlaybackUi rewrites the title afterwards.
   */
  private TextView trackTitleView; // cache to try to improve performance
  /**
   * Looked up lazily only in the Stopped broadcast branch and cleared in onStop, so progress code
   * checks it for null each time.
   */
  private SeekBar seekBar;
  /**
   * The play, pause and stop buttons are found in onCreate or lazily in setPlayingState, which
   * swaps play and pause visibility.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Started when playback of this playlist is paused and stopped on Preparing, Playing, Stopped
   * and in onDestroy; each tick makes the elapsed time blink.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Without a time view the tick changes nothing, and the flag is left as it was.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag is flipped after use, so if it is false the clock is hidden now and shown on
        // the next tick.
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Runnable for updating clock display
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself one second later only while the service reports playing, so pausing or
    // stopping ends the loop without explicit removal.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          // A position of -1 means the service has none; the seek bar still receives -1 while the
          // clock shows 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // The repost goes through the seek bar when it exists and otherwise through the time
            // view.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar only the clock text is updated.
          int progress = audioService.getPosition();
          if (progress != -1) {
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the lowercase event name: "Radio" becomes "radio", giving "radio_event".
   */
  private static String getEventName() {
    String prefix = "Radio";
    return prefix.toLowerCase() + "_event";
  }

  /**
   * Builds share text from playlist metadata: the title followed by whichever of album, artist and
   * year are non-empty in parentheses, then the URI for remote items, or just the URI when there
   * is no title; the result is always wrapped in the listening_to string, even when empty.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        // Build a string with all available metadata obtained from playlist
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        // For example title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)";
        // only artist "B" gives "Song (B)".
        if (haveAlbum || haveArtist || haveYear) {
          text = title + " (";
          if (haveAlbum) {
            text += album;
            if (haveArtist) {
              text += ", " + artist;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveArtist) {
            text += artist;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }
        // Remote items also get their URI after a space, so the shared text carries the stream
        // address.
        if (item.isRemote()) {
          if (text.length() > 0) {
              text += " ";
          }
          text += item.uri;
        }
      } else {
        // An item without a title falls back to its URI alone, with no metadata.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    // An empty text is still formatted, so the returned string is empty only if the listening_to
    // resource itself formats to nothing.
    text = getString(R.string.listening_to, text);
    return text;
  }
  
  /**
   * Callback for service binding, passed to bindService()
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    // Stores the service, refreshes the playback UI, resumes blinking if this playlist is paused,
    // then reconciles playlists: the service gets this playlist if it has none, or the activity
    // adopts the service's object when both describe the same playlist.
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      // cast the IBinder and get the service binder
      ServiceBinder binder = (ServiceBinder) service;
      // set variable used to get service object
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // m() requires the service to hold this playlist, so a paused different station does not
      // start the blink.
      if (audioService != null && m()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          // Start blinking timer display (if enabled)
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist musicPlaylist = audioService.getPlaylist();
          // An empty or missing service playlist is replaced with this one, with auto-play turned
          // off so nothing starts on its own.
          if (musicPlaylist == null || musicPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else {
            // When the lists match, the activity switches to the service's own object so both see
            // the same current index and playback state, and the adapter is pointed at it too.
            if (playlist.isSamePlaylist(musicPlaylist)) {
              playlist = musicPlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Radio83699.this.playlistView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(musicPlaylist);
              }
            }
          }
          // The requested track is played only if the service is stopped, or paused on a different
          // playlist, so a list already playing is not restarted; the request is dropped in all
          // cases.
          if (autoPlayTrack >= 0) {
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoExpandPending = false;
          } else if (autoExpandPending) {
            playTrack(0);
            autoExpandPending = false;
          }
        }
      }
    }

    // Only the flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Callback for binding to the audio cache service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    // Every connection names both cache files, then starts a new CacheSyncTask whose activity
    // field is set before execute because doInBackground reads the activity's fields.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Both cache files are named on every connection: the shared one is switched to and this
      // station's own one merged in.
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio83699_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio83699.this;
      cacheSyncTask.execute();
    }

    // Clears the bound flag so onStop does not unbind a connection that is already gone.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      adSession = null;
    }
  };

  /**
   * Registered in onStart for the two SetRingtoneService result actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Currently, just do nothing
      } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
        // Currently, do nothing
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Registered in onStart for state, position, now-playing text, track and error broadcasts; every
   * broadcast is ignored unless m() confirms the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // This keeps broadcasts about another station's playlist from changing this screen.
      if (!m()) {
        return;
      }
      if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a null or unknown name, so the STATE extra must name a
        // PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // A new track is being prepared: the title comes from the service, the pause button is
        // shown and the clock and seek bar restart at zero.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayingState(true);
          // Stop blinking play time display (if enabled)
          if (blinkTimer != null) {
            if (currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Playing:
          // updatePlaybackUi rereads the position and schedules progressUpdater, which keeps the
          // clock moving once playback runs.
          updatePlaybackUi();
          setPlayingState(true);
          // Stop blinking play time display (if enabled)
          if (blinkTimer != null) {
            if (currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          break;
        case Stopped:
          // The seek bar is looked up here because onStop may have cleared it.
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          setPlayingState(false);
          // Stop blinking play time display and leave in fixed state (if enabled)
          if (blinkTimer != null) {
            if (currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          // The title is blanked on stop unless it already shows the no_track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Paused:
          // Paused shows the play button and starts the blinking clock that Preparing, Playing and
          // Stopped turn off.
          setPlayingState(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so per-track indicators follow the new state.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is applied to the seek bar and clock exactly as
          // sent.
          int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A missing or empty text shows the no_track string; a text arriving while the service is
        // stopped is replaced by an empty title unless no_track is shown.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
        // Currently, do nothing
      } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title; a null message leaves it as is.
        String msg = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results for this station; the new playlist itself is read from
   * the manager's static shared slot, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the new list goes to the service when the
        // service has none or holds the same playlist, and never when the service is absent.
        boolean expanding = false;
        if (audioService != null) {
          Playlist playingPlaylist = audioService.getPlaylist();
          if (playingPlaylist == null) {
            expanding = true;
          } else {
            expanding = playingPlaylist.isSamePlaylist(playlist);
          }
        }
        // Loaded lists always start with repeat off, and shuffle comes from getShuffleMode, where
        // the saved preference wins.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio83699_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylist copies the service's current track and state into the new list and hands
          // it over when it matches the service's list.
          syncPlaylist(Radio83699.this, playlist);
          refreshPlaylistView();
          // A loaded list is written back through the manager with the current shuffle and repeat
          // settings.
          savePlaylist();
          if (expanding) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Blinking resumes when the loaded list turns out to be paused in the service.
          if (audioService != null && m()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              // Start blinking timer display (if enabled)
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so expand it again
        expandPlaylist();
      } else if ("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as for a loaded list, but without saving here, because expandPlaylist
        // already asks the manager to save after expanding.
        boolean expanding = false;
        if (audioService != null) {
          Playlist playingPlaylist = audioService.getPlaylist();
          if (playingPlaylist == null) {
            expanding = true;
          } else {
            expanding = playingPlaylist.isSamePlaylist(playlist);
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio83699_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(Radio83699.this, playlist);
          refreshPlaylistView();
          if (expanding) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when no expanded playlist came back.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; only an expansion error needs
        // handling, to stop the refresh animation.
        String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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

  /**
   * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
   * row, then plays a pending auto-play or auto-expand track if the service is bound.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      // The activity is passed three times, as context, item click listener and context menu
      // listener.
      PlaylistAdapter adapter = new PlaylistAdapter(Radio83699.this, Radio83699.this, Radio83699.this, playlist, R.layout.audio_list_row_radio83699);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) Radio83699.this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          // Play the track requested by the launching intent, unless this list is already playing
          boolean serviceTrackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          // Playback starts only when the service is stopped or paused on another list, so a list
          // already playing keeps playing; the auto-play request is dropped either way.
          if (audioService.isStopped() || (audioService.isPaused() && !serviceTrackMatches)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoExpandPending) {
          // This was triggered by automatic expansion, so play first track, unless already playing
          boolean serviceTrackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !serviceTrackMatches)) {
            playTrack(0);
          }
        } else {
          // With nothing pending the method returns here and leaves autoExpandPending untouched.
          return;
        }
        autoExpandPending = false;
      }
    }
  }
  
  /**
   * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis; the
   * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
   * expandPlaylist.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.action.LOAD", null, Radio83699.this, Radio83699_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio83699_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, read and written by the shuffle and
   * repeat helpers.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Picks the shuffle mode in order of precedence: the saved preference, then the current
   * playlist, then the service, then SEQUENTIAL; a saved name that is not a ShuffleMode constant
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        // The playlist's own mode may be null here, in which case null is returned.
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Reads the activity's own preferences, so the scroll position is kept per activity class;
   * without a saved index the list scrolls to row 0.
   */
  private void restoreListPosition() {
    // Restore list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
    int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, for example with an empty
   * list, plus the playlist's playback state and current index; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Save list position and active track info
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * The playlist is placed in the manager's shared slot before the service is started, so the SAVE
   * action finds it; the manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.action.SAVE", null, Radio83699.this, Radio83699_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio83699_playlist.json");
    Radio83699_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Builds a placeholder playlist from the asset path and current modes, publishes it in the
   * shared slot, then asks the manager to expand it from the four resource arrays and save the
   * result; the answer is PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83699_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio83699.this);
    expander.assetPath = "Radio83699/radio_playlist_22";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name serves as the playlist id, which the identity checks between activity and
    // service lists rely on.
    expander.id = Radio83699.this.getClass().getName();
    Radio83699_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83699_track_files);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83699_track_titles);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83699_track_descriptions);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83699_track_types);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio83699_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or onStop collapses it.
    startRefreshAnimation();
  }

  /**
   * Pass updated Playlist object to AudioService.
   */
  private static void syncPlaylist(Radio83699 uiDataObject, Playlist playlist) {
    // Does nothing without a service or playlist; if the service has a list, its current track and
    // state are copied over first, and then the given playlist replaces the service's list.
    AudioService audioService = uiDataObject.audioService;
    if (audioService != null && playlist != null) {
      Playlist musicPlaylist = audioService.getPlaylist();
      if (musicPlaylist != null) {
        // When the service already holds this very list object, only the player
        // state is copied below. Otherwise the service's list must be the same playlist as the
        // one passed in, or nothing is handed over and the service keeps its own list.
        if (musicPlaylist != playlist) {
          if (!musicPlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // Select the track that the service is currently using
          int trackIndex = musicPlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(musicPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem audio = audioService.getCurrentItem();
            if (audio != null) {
              trackIndex = playlist.indexOf(audio);
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUri(audio.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An invalid index, such as -1 from a failed search, leaves the new list's current index
          // unchanged.
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        // The playback state is copied whenever the service has a list, even when it is this very
        // object.
        playlist.playbackState = audioService.getState();
      }
      // A service without a list also receives this one.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Checks in turn that external storage is mounted, a playlist exists, the row holds an item, the
   * item is not a live stream and, for ringtones, that the device has a phone radio; the first
   * failing check shows a toast, and a passing item is sent to SetRingtoneService with its folder
   * and type.
   */
  private void setAsSound(int position, int type) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Only the ringtone type is refused on devices without a phone radio; notification and
            // alarm sounds are still allowed there.
            if (!(!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))) {
              Intent intent = new Intent(Radio83699.this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws, so callers must pass
   * one of the three constants.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameId = -1;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }
    return getString(nameId);
  }

  /**
   * Returns false on devices without a phone radio (such as Wi-Fi only tablets).
   */
  private boolean hasPhoneRadio() {
    boolean hasRadio = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasRadio = false;
      }
    }
    return hasRadio;
  }

  /**
   * Marks the row current, reads the track through the adapter, hands the whole playlist to the
   * service and sends the service's play action with the row index; nothing happens without an
   * adapter item or a service.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position); // remember the selected track
    }
    RecyclerView.Adapter adapter = playlistView.getAdapter();
    AudioItem selectedTrack = null;
    if (adapter != null) {
      selectedTrack = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
    }
    if (selectedTrack != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // The action string comes from the service object, so the intent targets whatever service
        // class is bound.
        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
        startService(intent);
        // With the cached title view cleared, updatePlaybackUi and setTrackTitle look the view up
        // again and write a fresh title.
        trackTitleView = null; // this view should be updated by the first broadcast from the service
        if (!serviceBound) {
          serviceBindRequested = true;
          // When not yet bound, binding with the same play intent delivers the service later
          // through onServiceConnected.
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Handles item selection
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context menu items carry the list row as their item id and the action as their group id; id
    // -1 is left to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    // Groups 1 to 3 set a ringtone, notification or alarm sound: with write-settings access the
    // storage permission is checked next, otherwise the user is first sent to the system screen.
    case 1:
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          setRingtoneIfPermitted(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          setRingtoneIfPermitted(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          setRingtoneIfPermitted(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    // Shares the row's now-playing text as plain text, falling back to the station name from
    // StationNames when the text is empty.
    case 4:
      if (shareAllowed) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            String nowPlayingText = getNowPlayingText(track);
            String text = nowPlayingText;
            if (text.length() == 0) {
              text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(Radio83699.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Radio83699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Track info: the item is parked in pendingTrackItem and the progress dialog is shown, whose
    // onPrepareDialog starts the lookup.
    case 6:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          pendingTrackItem = track;
          showDialog(3);
        }
      }
      break;
    // Download with autoplay: a PendingIntent that plays this row in AudioService, carrying the
    // playlist id, manager prefix, title and a nested intent that reloads the playlist, is handed
    // to the cache service, directly if bound or through a DOWNLOAD intent otherwise.
    case 11:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          if (track.isDownloadable()) {
            if (!track.type.isLiveStream()) {
              // Start download immediately
              int requestCode = RequestCodes.next();
              Playlist playlistInfo = playlist;
              String title = track.title;
              Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, Radio83699.this, AudioService.class);
              downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
              downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
              if (playlistInfo != null) {
                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlistInfo.id);
              }
              downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio83699_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
              }
              Intent loadIntent = Radio83699_PlaylistManager.createLoadIntent(Radio83699.this, "Radio83699_playlist.json");
              downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio83699.this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(Radio83699.this, requestCode, downloadIntent, 0);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(track.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(Radio83699.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
      break;
    // Download only: the same two routes to the cache service, with AUTOPLAY false and no play
    // intent.
    case 12:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          if (track.isDownloadable()) {
            if (!track.type.isLiveStream()) {
              Intent intent;
              if (audioCacheService != null) {
                audioCacheService.startDownload(track.uri);
              } else {
                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the request is dropped.
    case 13:
      if (playlist != null) {
        if (audioCacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
      }
      break;
    // Both groups play the row, like a tap on it.
    case 14:
    case 15:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause is sent only when the service holds this playlist and this row is its current track.
    case 16:
      if (audioService != null) {
        boolean currentPlaylist = false;
        if (playlist != null) {
          currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (currentPlaylist) {
            currentPlaylist = playlist.isCurrentIndex(position);
          }
          if (currentPlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPauseAction();
            Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
            startService(intent);
          }
        }
      }
      break;
    // Stop has the same guard as pause: same playlist and current row.
    case 17:
      if (audioService != null) {
        boolean currentPlaylist = false;
        if (playlist != null) {
          currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (currentPlaylist) {
            currentPlaylist = playlist.isCurrentIndex(position);
          }
          if (currentPlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
            startService(intent);
          }
        }
      }
      break;
    // Restarts a track: for the service's current row the playback position and cached progress
    // are reset; for any other row only the cached progress is reset, and only when the cache
    // service is bound.
    case 18:
      if (audioService != null) {
        boolean triggerUpdate = false;
        if (playlist != null) {
          boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (currentPlaylist) {
            currentPlaylist = playlist.isCurrentIndex(position);
          }
          if (currentPlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            triggerUpdate = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              triggerUpdate = true;
            }
          }
          if (triggerUpdate) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
    // Deletes the row's cached file, directly or through a DELETE intent when the cache service is
    // not bound.
    case 19:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCache(track.uri);
          } else {
            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
            startService(intent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    // Every handled group reports the selection as consumed, even when its allowed flag blocked
    // the action.
    return true;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a click outside a valid row, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, the same condition setAsSound checks.
        if (ringtoneAllowed && hasPhoneRadio()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * True only when the service exists, this activity has a playlist and the service's playlist is
   * the same playlist; it gates broadcasts, UI updates and the prev and next routing.
   */
  private boolean m() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        result = true;
      }
    }
    return result;
  }

  /**
   * One Toast is reused, so quick successive messages replace the shown text rather than queueing
   * behind each other.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio83699.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }
  
  /**
   * Applies the mode to the activity's list and to the service's list, which may be the same
   * object, and saves it so getShuffleMode prefers it later.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist service = null;
    if (audioService != null) {
      service = audioService.getPlaylist();
    }
    if (service != null) {
      service.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The service is told through its own setter before the local list is updated; the mode is saved
   * under REPEAT_MODE in the same preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The pause button is shown only when the caller reports playing and m() confirms the service
   * holds this list; with another station playing, this screen still shows play.
   */
  private void setPlayingState(boolean state) {
    boolean play = true;
    if (state) {
      if (m()) {
        // Service is ready, and is playing this list
        play = false;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (!play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Settings.System.canWrite exists only from Android 6.0, so earlier versions report true.
   */
  private boolean canWriteSettings() {
    boolean writeSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      writeSettings = Settings.System.canWrite(Radio83699.this);
    }
    return writeSettings;
  }

  /**
   * Stores the type and row in the pending fields, then asks for confirmation; OK opens the system
   * write-settings screen with request code 50, and Cancel or back clears the pending values.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
    pendingPermissionRequest = ringtoneType;
    pendingRingtoneType = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          switch (i) {
          case DialogInterface.BUTTON_NEGATIVE:
            // user selected Cancel
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // user selected OK
            // Open the system settings screen
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings screen for this app directly.
            intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
      }
    );
  }

  /**
   * Second gate after write-settings: without storage permission it either shows a rationale
   * dialog or requests it directly, with the sound type 1 to 3 as request code; with permission it
   * sets the sound immediately and clears the pending values.
   */
  private void setRingtoneIfPermitted(int ringtoneType, int position) {
    pendingPermissionRequest = ringtoneType;
    pendingRingtoneType = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio83699.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Set up a request to display to the user.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              switch (i) {
              case DialogInterface.BUTTON_NEGATIVE:
                // user selected Cancel
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // user selected OK
                ActivityCompat.requestPermissions(Radio83699.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingRingtoneType = -1;
            }
          }
        );
        return;
      }
      // The request code is the sound type, so onRequestPermissionsResult can tell which sound to
      // set.
      ActivityCompat.requestPermissions(Radio83699.this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        ringtoneType);
      return;
    }
    // The request code selects the sound type
    switch (ringtoneType) {
    case 1:
      setAsSound(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings screen's result (code 50) is handled: if access is now granted, the
    // stored type and row go through the storage permission step again; otherwise both pending
    // values are cleared.
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1) {
            if (pendingRingtoneType != -1) {
              setRingtoneIfPermitted(pendingPermissionRequest, pendingRingtoneType);
            }
          }
        } else {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant; dismissing by
   * back or outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(Radio83699.this);
    AlertDialog dialog = builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
    // Request codes 1 to 3 map to ringtone, notification and alarm, and pendingRingtoneType
    // supplies the row; a denied or cancelled request sets nothing.
    switch (requestCode) {
    case 1: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    }
    // The pending values are cleared after every result, whatever the code or outcome.
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Runs the refresh item's action view; before the menu exists it sets progressRunning so
   * onCreateOptionsMenu starts it once the item is available.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressRunning = false;
    } else {
      // Start once the refresh action becomes available
      progressRunning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRunning = false;
  }

  /**
   * Refreshes only when the service holds this playlist: the title if the view is not cached, the
   * clock from the service position, a one-second progress update while playing, and the play and
   * pause buttons.
   */
  private void updatePlaybackUi() {
    if (audioService != null && m()) {
      if (audioService.hasTrack()) {
        // The title is rewritten only after playTrack or onStop cleared the cached view, which
        // keeps a broadcast-set title from being overwritten.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int progress = audioService.getPosition();
        if (progress != -1) {
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTime("0:00");
      }
      setPlayingState(audioService.isPlaying());
    }
  }

  /**
   * Finds and caches the time view on first use; a layout without it makes this a no-op.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current); 
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // Stored before the view lookup so the text is saved with the instance state even if the view
    // is missing.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title); 
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * A primaryColor of -1 means no suggested color, leaving the controls' background alone; the
   * swatch is then applied to the control icons and text.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int defaultSwatch) {
    if (primaryColor != -1) {
      // Color the music controls widget to match the toolbar
      toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(defaultSwatch);
  }

  /**
   * A swatch of -1 falls back to the text color of the toolbar_theme attribute; if that attribute
   * is missing, primaryColor keeps its previous value. The result tints the play, pause and stop
   * icons and colors the title and time text.
   */
  private void applyToolbarColor(int defaultSwatch) {
    if (defaultSwatch == -1) {
      int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        // If no suggested color, use the default from the toolbar_theme
        defaultSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
        primaryColor = defaultSwatch;
      }
    } else {
      primaryColor = defaultSwatch;
    }
    // The accent color starts equal to the primary color and is replaced by the theme's accent
    // when toolbar_theme is set.
    accentColor = primaryColor;
    int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(primaryColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    // True to enable toolbar, false otherwise.
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    // The content ad is loaded again here in addition to the load in onCreate.
    super.onDelayedAdLoad();
    // Load ads for ContentAdLayout
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isParentReachable() {
    // The check is delegated to the shared ParentChecker with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // For Radio83699, never color the system window background
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Return array of class names of activities that this activity can forward navigate to.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Return title of activity for tracking purposes.
    return getString(R.string.Radio83699_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Inflates the controls, wires the buttons, sets up the list, restores saved state and read the
   * intent's auto-play request, then builds the playlist synchronously or asks the manager for it,
   * depending on whether it is expandable and whether the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Set the activity title.
    setToolbarTitle(R.string.Radio83699_activity_title);

    // Show controls if enabled
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the stub's.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(-1);
      View controlLayout = controlsStub.inflate();
      if (controlLayout == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(Radio83699.this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Radio83699.this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(Radio83699.this);
    }
    // The recycler view must exist in audio_main, since its result is used without a null check.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    
    if (defaultColor == -1) {
      // StationNames supplies a default index, later passed to StationNames.getName when share
      // text needs a fallback.
      defaultColor = StationNames.getDefaultIndex(this);
    }
    
    boolean restoringTrackInfo = false;

    // Read values from saved instance
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A parcelled pending item means a track info lookup was in progress, which forces a fresh
      // playlist load below.
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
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
      
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Update UI based on any intent info
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The fromNotification extra is read but its value is not kept.
      intent.getBooleanExtra("fromNotification", false);
    }
    autoExpandPending = false;

    // A saved playlist file up to one day old is used, unless track info is being shown or restored
    if (!Radio83699_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio83699_track_types,
        R.array.Radio83699_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The age limit is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is shown
        // or being restored.
        long maxAgeMillisecs = showingTrackInfo || restoringTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000;
        requestPlaylistLoad(maxAgeMillisecs);
      } else {
        // Expand playlist synchronously
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio83699.this);
        expander.assetPath = "Radio83699/radio_playlist_22";
        Playlist.PlaylistExpander loaded = expander.fromResources(Radio83699.this, R.array.Radio83699_track_files, R.array.Radio83699_track_titles, R.array.Radio83699_track_descriptions, R.array.Radio83699_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = Radio83699.this.getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      // On a fresh start the expandable flags are computed again; after recreation they came from
      // the saved bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio83699_track_types,
          R.array.Radio83699_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Just started or restarted the activity while playlist file is loading
      if (Radio83699_PlaylistManager.isExpanding(this)) {
        // The animation is resumed only while the manager is expanding, not while it is merely
        // loading.
        startRefreshAnimation();
      }
    }

    // Set volume level
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Load ads for ContentAdLayout
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColor fall back to the theme color until onToolbarSwatchReady supplies
    // one.
    applyToolbarColor(-1); // causes fall-back from theme
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is pinned to the action bar with its icon, or removed when shareInActionBar
    // is false.
    if (shareInActionBar) {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    // The refresh item is kept and remembered only for expandable playlists; a pending animation
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass's three-argument variant finishes the menu setup.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
    // Always shows the no_current_track message, whatever is playing.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expansion replaces the list, so refreshPlaylistView
      // can restore it.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat items count as handled only when a playlist exists; otherwise the superclass gets
    // them.
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: {
      String text = "";
      // From the service the text is the listening_to phrase around its now-playing text, unless
      // that is empty or no_track, plus the URI for remote items; for example a remote item with
      // no usable text shares just its URI.
      if (audioService != null && audioService.hasTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = getNowPlayingText(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // Shuffle items report not handled after applying, so the superclass also sees them.
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        // The stop action is sent only when a service is known; the item counts as handled either
        // way.
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels any track info lookup, drops the service reference and blink timer, and unregisters
   * the playlist receiver that onStop keeps while no playlist exists.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null; // prevents later progress being displayed, etc.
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

  @Override
  public void onStart() {
    super.onStart();
    // Get player type
    playerMode = PodcastPreferences.getPlayerType(this);
    // The audio service is bound at most once per start, with the player type extra; the cache
    // service is bound on every start.
    if (!serviceBound) { // don't start if already running
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Receivers are registered at most once per start, and onStop unregisters and nulls them (the
    // playlist one once there is a playlist).
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Refreshes the screen in case the service is already bound and playing this list.
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters receivers and forgets cached views.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && playlist != null) {
      // Skipping the save while the manager works keeps this save from racing its own save or
      // expansion.
      if (!Radio83699_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind from the service (doesn't stop the service unless the unbind was
    //   the last bind and the service was previously started).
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
    // Kept registered while the playlist is still loading, so its result is not missed.
    if (playlistReceiver != null && playlist != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing the cached title view and seek bar makes the next start look them up again and
    // rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * For an expandable playlist the manager's last status decides: EXPANDED re-expands, SAVED
   * reloads a file up to 86,400,000 ms (one day) old, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio83699_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          requestPlaylistLoad(86400000L);
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on every pause means a later refreshPlaylistView scrolls back to the same row.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys written here must match those read in onCreate, including LastBad7Html and
   * StartProgressWhenActionReady.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is updated only while the track info dialog is shown; otherwise the last
    // stored value is written.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
        if (trackInfoScrollView != null) {
          trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills the track info view from the trackInfo fields, and dialog 3 starts the lookup
    // for pendingTrackItem; both run on every showDialog call.
    switch (id) {
    case 2: // metadata
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          String title = trackInfoTitle;
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          if (textView != null) {
            textView.setText(title);
          }

          // Each optional field hides its heading, divider and text when empty, so the dialog
          // shows only the values present; artist, album, year, stream status and description
          // follow the same pattern.
          View header = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          String artist = trackInfoArtist;
          if (artist == null || artist.length() == 0) {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(artist);
              textView.setVisibility(View.VISIBLE);
            }
          }

          header = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          String album = trackInfoAlbum;
          if (album == null || album.length() == 0) {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(album);
              textView.setVisibility(View.VISIBLE);
            }
          }
          
          header = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          String year = trackInfoYear;
          if (year == null || year.length() == 0) {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(year);
              textView.setVisibility(View.VISIBLE);
            }
          }

          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          String shoutcast = trackInfoShoutcast;
          if (shoutcast == null || shoutcast.length() == 0) {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(shoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }

          header = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          String description = trackInfoDescription;
          if (description == null || description.length() == 0) {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(description);
              textView.setVisibility(View.VISIBLE);
              // The scroll offset is restored after layout through post, and only when a
              // description is present.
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
          }
        }
      }
      break;
    case 3: // metadata request
      // Live streams skip the network query when their URI equals the last one that failed and
      // show empty info at once; other items read tags from an asset file descriptor or a remote
      // URI.
      AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          boolean startTask = true;
          // isNewHtml is false for a null URI or one equal to lastBadHtml.
          if (!isNewHtml(audioItem.uri)) {
            showTrackInfo(audioItem, TrackInfo2.empty());
            startTask = false;
          }
          if (startTask) {
            pendingTrackItem = audioItem;
            final TrackDownloadListener listener = new TrackDownloadListener(this, audioItem);
            final StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        } else {
          pendingTrackItem = audioItem;
          final TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, audioItem);
          if (audioItem.isAsset()) {
            final AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String audioPath = audioItem.uri;
              String playlistFolder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder; folder "f" with URI "t.mp3" opens
              // "f/t.mp3".
              if (playlistFolder != null && !"".equals(playlistFolder)) {
                audioPath = playlistFolder + "/" + audioPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(audioPath);
              task.execute(afd);
            } catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new TrackInfoEmptyTask(this, audioItem));
              }
            }
          } else {
            final RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        }
      } else {
        // Without a pending item, for example after the lookup was cancelled, an error toast
        // replaces the progress dialog.
        if (handler != null) {
          handler.post(new TrackInfoErrorTask(this));
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    // Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
    // on each show.
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Both OK and cancel clear the showing flag so it is no longer saved as shown.
              showingTrackInfo = false;
            }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
        .create();
      break;
    case 3: // progress dialog
      final ProgressDialog progressDlg = new ProgressDialog(this);
      dialog = progressDlg;
      progressDlg.setMessage(getString(R.string.getting_track_info));
      progressDlg.setIndeterminate(true);
      progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling stops the lookup and clears the pending fields so a late result has nothing
          // to show.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null; // prevents later progress being displayed, etc.
            pendingTrackItem = null;
            // Removing the dialog makes the next showDialog(3) create a fresh one.
            removeDialog(3); // remove progress dialog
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
   * True only for a non-null text that differs from the last stream URI whose info lookup failed.
   */
  private boolean isNewHtml(String text) {
    boolean result = false;
    if (text != null && !text.equals(lastBadHtml)) {
      result = true;
    }
    return result;
  }

  /**
   * Needs the bound cache service and a non-empty name; the path comes from the cache service and
   * must exist on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * May be called from a lookup callback, so the task fields are cleared at once and all dialog
   * work is posted to the handler.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Stop showing progress
            removeDialog(3);
            setTrackInfo(audioItem, trackInfo);
            trackInfoScrollY = 0;

            // Show track info dialog
            showingTrackInfo = true;
            showDialog(2);

            isNewHtml(audioItem.uri);
          } 
        });
    }
  }

  /**
   * Fills the dialog fields from stream info: the current song is appended after a blank line to
   * the item title, and the stream text lists status, listeners, peak, maximum and bitrate;
   * without info only the title and description remain.
   */
  private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
    String shoutcastString;
    // TrackInfo2.empty() is compared by reference, so only that exact object counts as no info.
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");
      // Append the current song of the stream to the track title
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
          ? audioItem.title + newline + newline + trackInfo.getSongTitle() : audioItem.title;
      // A non-zero status selects the online text and zero the offline text.
      shoutcastString = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + newline
        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
        + newline
        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
        + newline
        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
        + newline
        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      shoutcastString = "";
    }
    trackInfoShoutcast = shoutcastString;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }
  
  /**
   * Receives a stream info result; a failure records the stream URI in lastBadHtml so the next
   * request for that stream skips the query, and a success clears it.
   */
  class TrackDownloadListener implements StreamInfoTask.ResultListener {
    private Radio83699 uiDataObject;
    private AudioItem audioItem;
    
    TrackDownloadListener(Radio83699 uiDataObject, AudioItem audioItem) {
      this.uiDataObject = uiDataObject;
      this.audioItem = audioItem;
    }
    
    @Override
    public void onResult(TrackInfo2 trackInfo) {
      if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
        uiDataObject.lastBadHtml = null;
        uiDataObject.showTrackInfo(audioItem, trackInfo);
      } else {
        // Remember the stream so that it is not queried again
        uiDataObject.lastBadHtml = audioItem.uri;
        uiDataObject.showTrackInfo(audioItem, TrackInfo2.empty());
      }
    }
    
  }

  /**
   * Receives tag data for a file or remote track and fills the dialog fields on the main thread; a
   * null info falls back to the item's title with empty album, artist and year.
   */
  class TrackInfoLoadedListener implements TrackInfoCallback {
    private Radio83699 uiDataObject;
    private AudioItem audioItem;

    TrackInfoLoadedListener(Radio83699 uiDataObject, AudioItem audioItem) {
      this.uiDataObject = uiDataObject;
      this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
      uiDataObject.trackInfoTask = null;
      uiDataObject.pendingTrackItem = null;
      if (uiDataObject.handler != null) {
        uiDataObject.handler.post(new Runnable() {
          @Override
          public void run() {
            uiDataObject.removeDialog(3);
            // A tag title is used only when non-empty, otherwise the playlist title.
            uiDataObject.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
            uiDataObject.trackInfoAlbum = info != null ? info.album : "";
            uiDataObject.trackInfoArtist = info != null ? info.artist : "";
            uiDataObject.trackInfoYear = info != null ? info.year : "";
            uiDataObject.trackInfoShoutcast = "";
            uiDataObject.trackInfoDescription = audioItem.description;
            uiDataObject.trackInfoScrollY = 0;
            uiDataObject.showingTrackInfo = true;
            uiDataObject.showDialog(2);
          }
        });
      }
    }
  }

  /**
   * Posted when an asset cannot be opened; it removes the progress dialog and shows info built
   * from the item alone.
   */
  class TrackInfoEmptyTask implements Runnable {

    private Radio83699 uiDataObject;
    private AudioItem audioItem;

    public TrackInfoEmptyTask(Radio83699 uiDataObject, AudioItem audioItem) {
      this.uiDataObject = uiDataObject;
      this.audioItem = audioItem;
    }

    @Override
    public void run() {
      uiDataObject.removeDialog(3);
      uiDataObject.showTrackInfo(audioItem, TrackInfo2.empty());
    }
  }

  /**
   * Posted when there is no pending item; it removes the progress dialog and shows a failure
   * toast.
   */
  class TrackInfoErrorTask implements Runnable {

    private Radio83699 uiDataObject;

    public TrackInfoErrorTask(Radio83699 uiDataObject) {
      this.uiDataObject = uiDataObject;
    }

    @Override
    public void run() {
      uiDataObject.removeDialog(3);
      Toast toast = Toast.makeText(uiDataObject, R.string.failed_to_read_track_info, Toast.LENGTH_LONG);
      toast.show();
    }
  }
  
  /**
   * Handles the control buttons: play, pause and stop go to the service; prev and next go to the
   * service only when it holds this list, and otherwise move the local selection; the indicators
   * cycle the shuffle and repeat modes.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands over this playlist first, so pressing play switches the service to this
          // station; without a playlist the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          String action = audioService.getPlayAction();
          Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
          intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          String action = audioService.getPauseAction();
          Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          String action = audioService.getStopAction();
          Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (m()) {
          String action = audioService.getPreviousAction();
          Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio83699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (m()) {
          String action = audioService.getNextAction();
          Intent intent = new Intent(action, null, Radio83699.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio83699.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Read through getShuffleMode, so the saved preference decides the current state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
  }

  /**
   * Runs on a background thread, reading the activity's playlist and services, to bring cache
   * flags in line with files on disk and with current playback; it returns whether anything
   * changed so onPostExecute can redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio83699 activity;

    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        boolean keepCaching = CachePrefs.isCacheEnabled();
        boolean downloadToCache = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item is used so no track here counts as
          // playing.
          AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          // The loop checks for cancellation on each row so onStop can end it early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String uri = track.uri;
              boolean trackIsPlaying = track.isSameAs(playingItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.complete) {
                  // Marked complete, but the cached file may be gone
                  if (!(keepCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setComplete(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // finished downloading, but complete flag is not set
                  if (keepCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-stream tracks are started.
                if (downloadToCache && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!currentPlaylist || !trackIsPlaying)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The playing track gets STREAMING or PLAYING while audio runs, PAUSED while paused,
              // and is left unchanged in any other state.
              if (currentPlaylist && trackIsPlaying) {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(uri, state);
                changed = true;
              }
            }
          }
        } else {
          // Just run through the playlist and adjust flags
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.complete) {
                  if (keepCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setComplete(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task redraws nothing; otherwise the Boolean from doInBackground decides
      // whether the rows are redrawn.
      boolean cancelled = isCancelled();
      if (!cancelled) {
        Boolean bool = (Boolean) result;
        boolean changed = bool.booleanValue();
        if (changed) {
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
}
