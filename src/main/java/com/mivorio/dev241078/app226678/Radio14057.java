/*
 * Runs the screen for one radio playlist. It lists the tracks, drives a bound AudioService with
 * play, pause, stop, next and previous intents, and mirrors the service's state back into the
 * controls. The playlist is produced by Radio14057_PlaylistManager, a service that loads, expands
 * or saves it and replies with local broadcasts; the Playlist object itself passes through that
 * manager's static shared slot, not through the intents. A second binding to AudioCacheService
 * drives a background task that reconciles cache records with files on disk and with the player.
 * Row context menus lead to ringtone setting behind two permission steps, sharing, cache actions
 * and a track-info dialog whose data is fetched asynchronously and kept across recreation in the
 * saved instance state.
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
 * Acts as its own listener for three kinds of input. onClick handles the player buttons,
 * onItemClick plays a tapped row, and onCreateItemContextMenu builds each row's long-press menu.
 * That menu uses the group id to choose the action and the item id to carry the row index, and
 * onContextItemSelected decodes both.
 */
public class Radio14057 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  
  private static boolean isFirstLaunch = true;
  
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the "material" tag.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * -1 means no station index has been chosen yet; onCreate replaces it with
   * StationNames.getDefaultIndex. The share actions use it to name the station when no track text
   * is available.
   */
  int themeId = -1;
  
  /**
   * Holds a ringtone request while a permission dialog or the system settings screen is open. The
   * value is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the runtime-permission
   * request code. -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist row whose sound is to be set once permission arrives, or -1. It is always set and
   * cleared together with permissionRequestCode.
   */
  private int pendingItemIndex = -1;
  
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  private int controlsBackgroundColor;
  
  /**
   * Replaced by applyToolbarTheme, which runs at the end of onCreate and again whenever the
   * toolbar swatch is ready.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Last text passed to setTrackTitle. It is kept even while the title view is missing, saved
   * under "StatusText" and compared with the no_track string when playback stops.
   */
  private String statusText;
  
  /**
   * Cached lookup of the title view. It is set to null in onStop and in playTrackAt, and
   * updatePlaybackUi only rewrites the title while this is null, so clearing it makes the next UI
   * update re-read the now-playing text.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton stopButton;
  private ImageButton pauseButton;
  
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set just before bindService so that a second onStart or playTrackAt does not bind again while
   * the first connection is still pending. onStop resets it together with serviceBound.
   */
  private boolean bindingStarted = false;
  
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them. With the values here only sharing and the track-info entry
   * appear.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Requests playback of track 0 once both the playlist and the service exist. onCreate sets it to
   * false.
   */
  private boolean autoPlayPending;
  /**
   * Row index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first
   * of refreshPlaylistView and onServiceConnected to find both a playlist and a service consumes
   * it and resets it to -1, so it plays at most once.
   */
  private int autoPlayTrack = -1;
  
  private LocalBroadcastManager broadcastManager;
  
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Stores the request, then checks storage-write permission. If granted, it maps the type to a
   * RingtoneManager constant, calls setRingtone and clears the request. Otherwise it asks for the
   * permission, first showing a rationale dialog when the platform advises one. In that case the
   * answer arrives in onRequestPermissionsResult, which reads the stored row. Example: type 2 for
   * row 5 with permission granted becomes setRingtone(5, TYPE_NOTIFICATION).
   */
  private void setRingtoneIfPermitted(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;
    int permission = ContextCompat.checkSelfPermission(Radio14057.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission == PackageManager.PERMISSION_GRANTED) {
      switch (type) {
        case 1:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Clears only after a call that was made directly; in the request path the values must
      // survive until the permission result comes back.
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
    else {
      // The rationale dialog defers the real request until the user taps OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showMessageDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads the field when the button is clicked, so the request code is the type
                    // stored above unless another request has replaced it in the meantime.
                    ActivityCompat.requestPermissions(
                        Radio14057.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Negative or any other button abandons the request, so a later permission
                    // result finds nothing pending.
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Back or an outside touch abandons the request in the same way as Cancel.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(
            Radio14057.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestCode);
      }
    }
  }

  /**
   * Asks the manager service to read the saved playlist file, accepting it only if it is younger
   * than maxAge milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
   * with the playlist in the shared slot, or as PLAYLIST_NOT_LOADED, which triggers an expansion
   * from resources. Callers pass 86400000 (24 hours) or 0.
   */
  private void loadPlaylist(long maxAge) {
    Intent load = new Intent(
        "com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.action.LOAD",
        null,
        Radio14057.this,
        Radio14057_PlaylistManager.class);
    load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14057_playlist.json");
    load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(load);
  }

  private AudioService audioService;
  
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  private boolean playlistExpandable;

  private Toast toast = null;
  /**
   * Reuses one Toast, so a quick series of messages replaces the text shown instead of queuing
   * several toasts. Null or empty messages are ignored.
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
  
  private Playlist playlist;
  /**
   * Resolves the shuffle mode in this order: the saved preference, then the activity's playlist,
   * then the service, then SEQUENTIAL. The preference holds an enum name written by
   * setShuffleMode, so valueOf turns it straight back into the constant.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    String savedMode = getAudioPreferences().getString(PLAYLIST_MODE_PREF_NAME, null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which can be the
   * same object after onServiceConnected adopts it. It then persists the mode so later loads and
   * expansions start with it. commit writes synchronously, so getShuffleMode sees the new value at
   * once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
        editor.commit();
      }
    }

    // The menu passes null and gets no toast; the shuffle indicator passes a message.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service gets the mode through its setter, the activity's playlist through its field, and
   * the preference file under REPEAT_MODE_PREF_NAME. Toasts follow the same rule as
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF_NAME, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private void syncServicePlaylist(Playlist loaded) {
    // Does nothing until a service is bound and a playlist has arrived.
    if (audioService != null && loaded != null) {
      Playlist running = audioService.getPlaylist();
      if (running != null) {
        Playlist.prepare();
        // When the service already runs this very object, no index mapping is needed; only the
        // playback state is copied below.
        if (running != loaded) {
          // A different playlist is running, so the loaded one must not take over the service; the
          // method returns before setPlaylist.
          if (!running.isSamePlaylist(loaded)) {
            return;
          }
          // Keeps the running index if that row still holds the service's current item. Otherwise
          // it looks the item up in the loaded list, first by item and then by URI, and falls back
          // to -1. Example: the running index is 3, but the list was reordered and the current
          // item now sits at 7 in the loaded list, so index becomes 7.
          int index = running.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(running.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one past the loaded list's end, leaves the loaded playlist's own
          // current index unchanged.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playbackState = audioService.getState();
      }
      // Reached when the running playlist is null, the same object, or the same playlist by
      // isSamePlaylist; in each case the service switches to the loaded object.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Receives the manager's broadcasts. The playlist is read from Radio14057_PlaylistManager's
   * static shared slot, not from the intent, so it must be read before any other code replaces
   * that slot. Registered in onStart and kept registered in onStop until a playlist has arrived.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service against the
        // previous playlist: true when the service has none or runs the same one.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Loaded playlists always start with repeat OFF; shuffle comes from the saved preference
        // or the current sources.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Radio14057_PlaylistManager.getSharedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Writes the loaded playlist back through the manager. savePlaylist also places it in
          // the shared slot.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Restarts the blinking time display when the service is paused on this playlist,
          // because a new playlist arriving does not change the player's state.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file exists, so the playlist is built from the resource arrays instead.
        expandPlaylist();
      } else if ("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, but nothing is saved here because expandPlaylist
        // already asked the manager to save after expanding.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Radio14057_PlaylistManager.getSharedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the shared slot is empty, so the refresh spinner always stops once an
        // expansion reports back.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs a reaction
        // here: it stops the spinner started by expandPlaylist.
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
   * Puts a template playlist with title, id and modes into the manager's shared slot, then asks
   * the manager to fill it from the four resource arrays and save the result. The reply is
   * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. The refresh spinner runs until one of those
   * arrives.
   */
  private void expandPlaylist() {
    Intent expand = new Intent(
        "com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio14057_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.title = "Radio14057/radio_playlist_21";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The id is this activity's class name, the same id given to the playlist built directly in
    // onCreate, so both sources produce matching ids.
    expander.id = this.getClass().getName();
    Radio14057_PlaylistManager.setSharedPlaylist(expander.build());
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14057_track_files);
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14057_track_titles);
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14057_track_descriptions);
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14057_track_types);
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14057_playlist.json");
    expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
   * scroll position. If a service is bound, it consumes any pending auto-play. The request plays
   * only when the service is stopped, or paused on a different playlist, so playback already
   * running on this playlist is not restarted. Does nothing before onCreate has assigned
   * recyclerView.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio14057));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingSamePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared whether or not it played, so the request from the launching intent is honoured
        // at most once.
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingSamePlaylist)) {
          playTrackAt(0);
        }
      }
      else {
        // With no auto-play request there is nothing to clear, so the method ends here.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Reads the row saved by saveListPosition from this activity's private preferences, using row 0
   * when none is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row, together with the playlist's playback state and current
   * index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
   * example with an empty list, and that is stored as 0.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  
  private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
  
  /**
   * A named preferences file; any code that opens the same name reads the shuffle and repeat
   * choices written here.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * True only when a service is bound and holds the same playlist as this screen. It says nothing
   * about whether audio is playing, and most UI updates are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Links the activity to AudioService through the binder's weak reference. After connecting, it
   * first updates the controls and resumes the blink if the service is paused. It then reconciles
   * the playlists: the activity adopts the service's object when it is the same playlist, or hands
   * its own to a service holding none. Finally it consumes any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked") 
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      
      updatePlaybackUi();
      
      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
      
      if (playlist != null && audioService != null) {
        Playlist running = audioService.getPlaylist();
        // A different non-empty playlist in the service is left as it is; the activity keeps its
        // own playlist and only plays after a row is picked.
        if (running != null && running.size() != 0) {
          if (playlist.isSamePlaylist(running)) {
            // Sharing one object means index and state changes made by the service show in this
            // screen's list without copying.
            playlist = running;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(running);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Same rule as in refreshPlaylistView: the track plays only when the service is stopped,
        // or paused on another playlist.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheConnection cacheHelper;
  
  /**
   * The file switch has to come before the merge so that the activity-specific records are merged
   * into the right file. Each new connection starts a fresh sync task, which onStop cancels.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio14057_cache.dat");
      cacheTask = new PlaylistCacheSyncTask();
      cacheTask.radio = Radio14057.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheHelper = null;
    }
  };
  
  /**
   * Created on the main thread when the activity is built; background callbacks post dialog work
   * through it.
   */
  private final Handler handler = new Handler();
  private PlaylistCacheSyncTask cacheTask;
  /**
   * Recorded in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * Runs once per cache-service connection and reconciles each playlist row's cache record with
   * the files on disk and with what the player is doing. It returns TRUE when any record changed,
   * so onPostExecute redraws the list. The radio field must be set before execute.
   */
  final class PlaylistCacheSyncTask
      extends AsyncTask {
    Radio14057 radio;
    
    @Override
    protected Object doInBackground(Object[] params) {
      Playlist pl = radio.playlist;
      // Without a playlist or a cache service there is nothing to reconcile.
      if (pl == null || radio.audioCacheService == null) {
        if (radio.playlist != null) {
          AudioCacheService svc = radio.audioCacheService;
        }
        return Boolean.FALSE;
      }

      boolean changes = false;
      
      // When this is false, exists is false for every row, so each complete record is marked
      // incomplete and each DOWNLOADED record is reset to NONE.
      boolean strictCache = CachePrefs.isCacheEnabled();
      // When true, queued rows that are cacheable and not live streams are started downloading
      // during the pass.
      boolean clearQueued = CachePrefs.isAutoDownloadEnabled();

      if (radio.audioService != null) {
        // When the service runs another playlist, an empty item stands in for the current one, so
        // that this pass does not compare rows against a track from another list.
        boolean isPlaylist = pl.isSamePlaylist(radio.audioService.getPlaylist());
        AudioItem current = isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
        int count = pl.size();
        for (int i = 0; i < count; ++i) {
          // Cancelling from onStop stops the loop at the next row, and the changes found so far
          // are still returned.
          if (isCancelled()) {
            break;
          }
          AudioItem item = pl.getItem(i);
          if (item != null) {
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(current);
            
            if (radio.audioCacheService.hasItem(uri)) {
              
              CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
              
              // A record marked complete keeps that mark only if its file still exists.
              if (cacheItem.complete) {
                boolean exists = 
                    strictCache &&
                    (radio.audioCacheService != null) &&
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (!exists) {
                  radio.audioCacheService.setComplete(uri, false);
                  changes = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = 
                    strictCache &&
                    (radio.audioCacheService != null) &&
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (exists) {
                  radio.audioCacheService.setComplete(uri, true);
                }
                else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changes = true;
              }
              
              CacheItem.CacheState state = cacheItem.state;
              if (clearQueued && state == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  radio.audioCacheService.startDownload(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isPlaylist || !isCurrent) {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }
            }
            
            // The current track's record follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused. In any other player state the row is skipped without counting a
            // change.
            if (isPlaylist && isCurrent) {
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else if (radio.audioService.isPaused()) {
                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
              }
              else {
                continue;
              }
              changes = true;
            }
          }
        }
      }
      else {
        // With no service bound, only the file checks run; rows whose record needs no change are
        // skipped by the continue statements.
        int count = pl.size();
        for (int i = 0; i < count; ++i) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = pl.getItem(i);
          if (item != null) {
            String uri = item.uri;
            if (radio.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
              if (cacheItem.complete) {
                boolean exists =
                    strictCache &&
                    (radio.audioCacheService != null) &&
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (!exists) {
                  radio.audioCacheService.setComplete(uri, false);
                }
                else {
                  continue;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists =
                    strictCache &&
                    (radio.audioCacheService != null) &&
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                if (exists) {
                  radio.audioCacheService.setComplete(uri, true);
                }
                else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              else {
                continue;
              }
              changes = true;
            }
          }
        }
      }
      
      return changes ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only if the pass changed something and was not cancelled, since a
      // cancelled task may outlive the views.
      boolean changes = ((Boolean) result).booleanValue();
      if (!isCancelled()) {
        if (changes && radio.recyclerView != null) {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override 
  public void onActivityResult(int request, int result, Intent data) {
    // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
    // the permission is now granted and a request is still stored, the flow moves on to the
    // storage-permission step.
    switch (request) {
      case 50:
        boolean canWrite = canWriteSettings();
        if (!canWrite) {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
        else if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          setRingtoneIfPermitted(permissionRequestCode, pendingItemIndex);
        }
        break;
      default:
        break;
    }
    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflated by onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll position.
   */
  private View trackInfoView;
  /**
   * Text of the track-info dialog. Either showTrackInfo or the TrackInfoCallback in
   * onPrepareDialog fills it, onPrepareDialog displays it, and onSaveInstanceState and onCreate
   * carry it across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Fetch in progress for the info dialog. Cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Track whose info is being fetched. It is saved as a parcelable; when onCreate restores one,
   * the saved playlist is loaded with max age 0.
   */
  AudioItem pendingTrackItem;
  
  /**
   * Set when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
   * item.
   */
  private boolean needRefreshAction;

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  
  /**
   * Checks several conditions in order and stops with a long toast at the first that fails:
   * external storage mounted, playlist present, valid row, not a live stream, and telephony for
   * the ringtone type. Only then does it start SetRingtoneService with the item, the playlist's
   * folder and the RingtoneManager type. type must be one of the three RingtoneManager constants,
   * because getRingtoneTypeName throws for any other value.
   */
  private void setRingtone(int itemIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selected = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (selected != null) {
          if (selected.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }

          // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
          // on any device.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          
          Intent intent = new Intent(
              this,
              SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", selected);
          intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved on every pause, so refreshPlaylistView and onOptionsItemSelected
    // can restore it later.
    saveListPosition();
    retainingInstance = false;
  }
  
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    Object result = null;
    retainingInstance = true;
    result = super.onRetainCustomNonConfigurationInstance();
    return result;
  }
  
  /**
   * Called by the stream-info callback, possibly off the main thread, so the dialog work is posted
   * to the handler. It turns the result into the dialog's title and a multi-line status text, then
   * swaps the progress dialog for the info dialog. Fetch state is cleared first so that a cancel
   * arriving later finds no task.
   */
  void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
    pendingTrackItem = null;
    trackInfoTask = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_NOW_PLAYING_INFO);

          String status = "";
          // Comparing by reference treats the shared empty result the same as null: the dialog
          // then shows only the track title and description.
          if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            
            // Example: track "Station" with song "Song" gives "Station", a blank line, then
            // "Song"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + nl + nl + info.getSongTitle() : track.title;
            
            StringBuilder s = new StringBuilder();
            // Any non-zero status counts as online.
            s.append(getString(info.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline));
            s.append(nl);
            // Current and unique listener counts share one formatted line.
            s.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners));
            s.append(nl);
            s.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            s.append(nl);
            s.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            s.append(nl);
            
            s.append(getString(R.string.metadata_bitrate, info.bitrate));
            
            status = s.toString();
          }
          else {
            trackInfoTitle = track.title;
            status = "";
          }
             
          // Artist, album and year are blanked so onPrepareDialog hides those sections for
          // streams.
          trackInfoShoutcast = status;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          
          showDialog(DIALOG_NOW_PLAYING_INFO);
          isNewErrorHtml(track.uri);
        } 
      });
    }
  }

  // URI of the last stream whose status page could not be read.
  volatile String lastErrorHtml;
  
  /**
   * True for a non-null URI that differs from the stream whose status last failed. onPrepareDialog
   * uses it to skip a new fetch for that stream and show empty info at once. Example: after "a"
   * fails, "a" gives false and "b" gives true.
   */
  private boolean isNewErrorHtml(String html) {
    boolean result = html != null && !html.equals(lastErrorHtml);
    return result;
  }

  /**
   * Both buttons share one listener, so callers tell them apart by the which argument; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showMessageDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and while the service
   * runs this playlist, so another screen's playback leaves play visible here. The views are
   * looked up lazily because the control bar comes from a ViewStub.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean needPauseButton = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (needPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (needPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Before API 23 writing system settings needs no runtime grant, so this returns true there.
   */
  private boolean canWriteSettings() {
    boolean ok = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ok = Settings.System.canWrite(this);
    }
    return ok;
  }

  /**
   * Stores the request, then explains the need. OK opens the system screen that grants
   * write-settings access to this package, with request code 50; onActivityResult resumes the flow
   * from there. Cancel, or dismissing the dialog, drops the request.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;

    showMessageDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * A primary of -1 means deriving the color from the toolbar theme's text color. If the theme
   * attribute cannot be resolved, primaryColor keeps its earlier value. The resulting color tints
   * play, pause and stop and colors the title and elapsed time. accentColor is worked out from the
   * same theme with the primary color as its fallback.
   */
  private void applyToolbarTheme(int primary) {
    if (primary == -1) {
      int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = primary;
      }
    } else {
      primaryColor = primary;
    }
    
    accentColor = primaryColor;
    int accentThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (accentThemeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeResId), primaryColor);
    }
    
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * True when the device reports a phone type other than NONE, and also when no TelephonyManager
   * is returned at all.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(nameId);
  }
  
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    int titleId = 0;
    titleId = R.string.Radio14057_activity_title;
    String result = getString(titleId);
    return result;
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  
  private MenuItem refreshMenuItem;
  private boolean progressWhenActionReady;
  /**
   * If the refresh menu item exists, it expands its action view now. Otherwise it remembers the
   * request in progressWhenActionReady so onCreateOptionsMenu can start the spinner once the menu
   * is built. That flag is also saved across recreation.
   */
  private void startRefreshAnimation() {
    boolean progress = true;
    if (refreshMenuItem != null) {
      progress = false;
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    progressWhenActionReady = progress;
  }
  
  /**
   * Also clears the deferred request, so a menu built later does not start the spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenActionReady = false;
  }
  
  /**
   * Acts only while the service runs this playlist. It refreshes the title (only when the cached
   * view was dropped), the elapsed time and the play/pause buttons. A position of -1 is shown as
   * "0:00". While playing, it starts the one-second progressUpdater loop.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int duration = audioService.getPosition();
        // getPosition returns -1 when there is no position; "0:00" is shown then.
        setCurrentTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Each call schedules another run, so calling this repeatedly while playing can leave
            // more than one update chain active.
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  @Override
  public void onItemClick(int i) {
    // A negative index from the adapter is ignored.
    if (i >= 0) {
      playTrackAt(i);
      this.getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Refreshes the seek bar, when one has been looked up, and the time text from the service's
   * position. It reschedules itself one second later only while the service is playing, so pausing
   * or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int duration = audioService.getPosition();
          if (duration != -1) {
            seekBar.setProgress(duration);
            setCurrentTimeText(TimeFormatter.format(duration));
          }
          else {
            seekBar.setProgress(duration);
            setCurrentTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          int duration = audioService.getPosition();
          if (duration != -1) {
            setCurrentTimeText(TimeFormatter.format(duration));
          }
          else {
            setCurrentTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds "title (album, artist, year)", leaving out empty parts, and for remote items appends
   * the URI. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)"; with no title
   * the URI alone is used. The result is always wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem track) {
    String nowPlayingText = "";
    if (track != null) {
      if (track.title != null && track.title.length() > 0) {
        boolean hasAlbum = track.album != null && track.album.length() > 0;
        boolean hasArtist = track.artist != null && track.artist.length() > 0;
        boolean hasYear = track.year != null && track.year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          StringBuilder parts = new StringBuilder();
          parts.append(track.title);
          parts.append(" (");
          if (hasAlbum) {
            parts.append(track.album);
            if (hasArtist) {
              parts.append(", ");
              parts.append(track.artist);
            }
            if (hasYear) {
              parts.append(", ");
              parts.append(track.year);
            }
          }
          else if (hasArtist) {
            parts.append(track.artist);
            if (hasYear) {
              parts.append(", ");
              parts.append(track.year);
            }
          }
          else {
            parts.append(track.year);
          }
          parts.append(")");
          nowPlayingText = parts.toString();
        }
        else {
          nowPlayingText = track.title;
        }
        if (track.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + track.uri;
        }
      }
      else if (track.uri != null && track.uri.length() > 0) {
        nowPlayingText = track.uri;
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }
  
  /**
   * Always returns "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Marks the row current in the activity's playlist, then sends the play intent to the service
   * with that index. Clearing trackTitleView forces the next UI update to re-read the now-playing
   * text. If the service is not bound yet it binds with the same intent, and onServiceConnected
   * then updates the UI. With no service reference nothing is played.
   */
  private void playTrackAt(int selectedTrack) {
    if (playlist != null) {
      playlist.setCurrentIndex(selectedTrack);
    }
    
    // Assumes recyclerView was assigned in onCreate; the row's item is read from the adapter, not
    // from the playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(selectedTrack) : null;
    if (selected != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            Radio14057.this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", selectedTrack);
        
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          bindingStarted = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Only a valid row gets entries. The item id is the row index and the group id is the action,
   * which onContextItemSelected decodes: 6 info, 1 ringtone (also requiring telephony), 2
   * notification, 3 alarm and 4 share.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Dispatches on the group id with the row index taken from the item id; an item id of -1 and
   * unknown groups go to the base class. Groups 1 to 3 pass through the write-settings step and
   * then the storage step before setRingtone runs. The remaining groups share, show info, or act
   * on cache and playback for the row. Each recognised group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneIfPermitted(1, itemIndex);
            }
            else {
              requestWriteSettingsPermission(1, itemIndex);
            }
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneIfPermitted(2, itemIndex);
            }
            else {
              requestWriteSettingsPermission(2, itemIndex);
            }
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneIfPermitted(3, itemIndex);
            }
            else {
              requestWriteSettingsPermission(3, itemIndex);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist == null) {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
              AudioItem track = playlist.getItem(itemIndex);
              if (track != null) {
                String nowPlaying = formatNowPlaying(track);
                // Falls back to naming the station when the formatted text is empty.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              // The fetch itself starts in onPrepareDialog, which reads pendingTrackItem when the
              // progress dialog is shown.
              pendingTrackItem = track;
              showDialog(DIALOG_GETTING_NOW_PLAYING_INFO);
            }
          }
          break;
        // Downloads the row and plays it when the download finishes. The play request travels as a
        // PendingIntent, carrying the index, player type 3, playlist id and manager prefix, plus a
        // second PendingIntent that reloads the playlist file. Each PendingIntent gets its own
        // request code from RequestCodes.next. Uses the bound cache service directly, otherwise
        // starts it with a DOWNLOAD action.
        case 11:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null) {
              // Items that cannot be cached, and live streams, are ignored here and in group 12.
              if (!selected.isCacheable() || selected.type.isLiveStream()) {
              }
              else {
                int requestCode = RequestCodes.next();
                Playlist list = playlist;
                String title = selected.title;
                Intent playIntent = new Intent(
                    "com.mivorio.dev241078.app226678.audio.action.PLAY",
                    null,
                    Radio14057.this,
                    AudioService.class);
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                if (list != null) {
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", list.id);
                }
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio14057_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                }
                
                Intent playlistLoadIntent = Radio14057_PlaylistManager.createLoadIntent(
                    Radio14057.this, "Radio14057_playlist.json");
                
                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                    Radio14057.this, RequestCodes.next(), playlistLoadIntent, 0));
                
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.download(selected.uri, false, true, pendingIntent);
                  }
                  else {
                    Intent cacheDownload = new Intent(
                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    cacheDownload.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                    cacheDownload.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                    cacheDownload.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheDownload);
                  }
                  this.getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        // Starts a download without auto-play, either through the bound service or through a
        // DOWNLOAD intent with AUTOPLAY false.
        case 12:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null) {
              if (!selected.isCacheable() || selected.type.isLiveStream()) {
              }
              else {
                Intent cacheDownload = null;
                if (audioCacheService == null) {
                  cacheDownload = new Intent(
                      "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  cacheDownload.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                  cacheDownload.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                  startService(cacheDownload);
                }
                else {
                  audioCacheService.startDownload(selected.uri);
                }
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; without one nothing happens.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null) {
              audioCacheService.cancelDownload(selected.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrackAt(itemIndex);
          this.getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
          break;
        // Pause and stop (group 17) are sent only when the row is the current track of the
        // playlist the service is running.
        case 16:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPauseAction(),
                null,
                Radio14057.this,
                audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getStopAction(),
                null,
                Radio14057.this,
                audioService.getClass());
            startService(intent);
          }
          break;
        case 18:
          // Resets the item's saved progress to 0. If it is the current track of this playlist,
          // the player is rewound to its start first.
          if (audioService != null && playlist != null) {
            boolean notifyChanges = false;
            boolean isPlaylist = 
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemIndex);
            if (isPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              }
              notifyChanges = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              notifyChanges = true;
            }
            if (notifyChanges) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the row's cached file, through the bound service or through a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null) {
              Intent del = null;
              if (audioCacheService == null) {
                del = new Intent(
                    "com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                del.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                startService(del);
              }
              else {
                audioCacheService.deleteCache(selected.uri);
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

  /**
   * Keeps statusText in step even when the title view cannot be found.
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
  
  private TextView currentTimeView;
  
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Looked up only when a Stopped state arrives and dropped in onStop, so most progress updates
   * run through the time-text path.
   */
  private SeekBar seekBar;
  
  private boolean blinkVisible;
  
  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each tick flips the flag, so the time text alternates between visible and invisible for
        // as long as BlinkTimer keeps running.
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Drops the share item when shareInMenu is false, otherwise pins it to the action bar with its
   * icon. The refresh item is kept only when needRefreshAction is set, and any spinner requested
   * before the menu existed is started now. Finishes through the base class overload that takes
   * the inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if (!shareInMenu) {
      menu.removeItem(R.id.share);
    }
    else {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
        
      }
    }
    
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenActionReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Refresh saves the list position and expands the playlist again. Share builds text from the
   * service's now-playing text, skipping the no_track placeholder, and adds the stream URI for
   * remote items. Without a track in the service it uses the playlist's current item, and with
   * nothing at all the station name. The shuffle items leave handled false, so the base class also
   * sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        // Always reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String statusText = audioService.getNowPlayingText();
          if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, statusText);
          }
          AudioItem streamItem = audioService.getCurrentItem();
          if (streamItem != null && streamItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + streamItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlaying = formatNowPlaying(currentItem);
          }
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(
              R.string.listening_to,
              StationNames.getName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a playlist; without one the item falls through to the base class.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF; 
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK; 
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS; 
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE; 
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL; 
        setShuffleMode(mode, null);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent2 = new Intent(
              audioService.getStopAction(),
              null,
              Radio14057.this,
              audioService.getClass());
          startService(intent2);
        }
        handled = true;
        break;
      default:
        break;
    }
    
    boolean result = handled || super.onOptionsItemSelected(item);
    return result;
  }

  /**
   * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and either way of closing it clears showingTrackInfo. Cancelling the
   * progress dialog cancels the fetch and removes the dialog. Removing it matters: the next
   * showDialog then creates a new one, and onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_NOW_PLAYING_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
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
        break;
      case DIALOG_GETTING_NOW_PLAYING_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_NOW_PLAYING_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  private static final int DIALOG_NOW_PLAYING_INFO = 2;
  private static final int DIALOG_GETTING_NOW_PLAYING_INFO = 3;
  
  /**
   * Equal to the type codes 1 to 3, because setRingtoneIfPermitted passes the type itself as the
   * request code.
   */
  private static final int PERM_REQUEST_SAVE_RINGTONE     = 1;
  private static final int PERM_REQUEST_SAVE_NOTIFICATION = 2;
  private static final int PERM_REQUEST_SAVE_ALARM        = 3;

  private static final int TOOLBAR_TITLE_RESID = R.string.Radio14057_activity_title;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * On a grant, calls setRingtone for the stored row. The stored request is cleared after every
   * result, granted or denied, including codes handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERM_REQUEST_SAVE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERM_REQUEST_SAVE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERM_REQUEST_SAVE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 leaves the control bar's color unchanged; the text color is passed on even when it is -1,
    // and applyToolbarTheme then derives one from the theme.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Play hands the playlist to the service and plays its current row, or row 0 without a playlist.
   * Previous and next go to the service only while it runs this playlist; otherwise they move the
   * local playlist's current row and redraw the list. The shuffle indicator toggles the mode and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a null mode as OFF.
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
              null,
              Radio14057.this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
          startService(intent);
          this.getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null,
              Radio14057.this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              Radio14057.this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(
              audioService.getPreviousAction(),
              null,
              Radio14057.this,
              audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(
              audioService.getNextAction(),
              null,
              Radio14057.this,
              audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as shuffled, so the tap switches back to
        // SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
   * The playlist goes through the manager's shared slot before the SAVE request, because the
   * intent carries only the file name. The PLAYLIST_SAVED reply needs no action here.
   */
  private void savePlaylist() {
    Intent save = new Intent(
        "com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.action.SAVE",
        null,
        Radio14057.this,
        Radio14057_PlaylistManager.class);
    save.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14057_playlist.json");
    Radio14057_PlaylistManager.setSharedPlaylist(playlist);
    startService(save);
  }
  
  /**
   * Builds the screen in order. It inflates the control bar into its stub, hooks up the buttons
   * and sets up the list. It then restores dialog and menu state from the bundle, reads the
   * auto-play extra and starts or awaits the playlist, and finally sets the volume stream, loads
   * the ad, records the display rotation and applies the theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(TOOLBAR_TITLE_RESID);
    
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.radio_controls);
      vs.setInflatedId(-1);
      if (vs.inflate() == null) {
        vs.setVisibility(View.GONE);
      }
    }
    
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
    
    // The layout must contain the recycler, since later code dereferences recyclerView without a
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    
    recyclerView.setLayoutManager(layoutManager);
    
    if (themeId == -1) {
      themeId = StationNames.getDefaultIndex(this);
    }
    
    // A restored info fetch makes the saved playlist load with max age 0.
    boolean skipPlaylistLoad = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        skipPlaylistLoad = true;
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
      
      progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    
    // If the manager is idle: an expandable playlist is loaded from its saved file (max age 0 when
    // the info dialog is being restored, 24 hours otherwise), while a fixed one is built from
    // resources at once, with no broadcast. If the manager is busy, its broadcast will deliver the
    // result; a fresh start recomputes the expandable flag, and a running expansion restarts the
    // spinner.
    if (!Radio14057_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio14057_track_types, R.array.Radio14057_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist((showingTrackInfo || skipPlaylistLoad) ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Radio14057/radio_playlist_21";
        expander = expander.fromResources(
            this,
            R.array.Radio14057_track_files,
            R.array.Radio14057_track_titles,
            R.array.Radio14057_track_descriptions,
            R.array.Radio14057_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } 
    else  {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio14057_track_types, R.array.Radio14057_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio14057_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // -1 asks applyToolbarTheme to derive the colors from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Cancels any info fetch, drops the service reference and stops the blinker. It also unregisters
   * the playlist receiver if onStop left it registered because no playlist had arrived yet.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    blinker.stop();
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // The START action is bound only when no connection exists or is pending; onServiceConnected
    // finishes the setup.
    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      Intent intent = new Intent(
          "com.mivorio.dev241078.app226678.audio.action.START",
          null,
          Radio14057.this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // Bound on every start; onStop unbinds it only if the connection had completed.
    bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    
    // Each receiver is created and registered only while its field is null and removed in onStop
    // (the playlist receiver once a playlist is set), so no duplicate registration builds up.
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
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver(); 
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Brings the controls up to date right away if the service was already bound from an earlier
    // start.
    updatePlaybackUi();
  }

  /**
   * Reflects AudioService broadcasts in the controls. Every broadcast is ignored unless the
   * service runs this playlist. A state change resets or blinks the elapsed time, swaps play and
   * pause, and redraws the rows; other actions update the title, the position or show an error.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { 
      String action = intent.getAction();
      
      if (!isPlayingThisPlaylist()) {
        return;
      }
      
      if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
        // The STATE extra holds a PlaybackState name, which valueOf turns back into the constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
        switch (state) {
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            } 
            setCurrentTimeText("0:00");
            break;
          }
          case Paused: {
            // The blinking time marks a paused track; Playing, Preparing and Stopped stop it and
            // leave the time visible.
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }        
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            } 
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // When playback stops the title is cleared, unless it already shows the no_track
            // placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default:
            break;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; while the service is stopped and the title
        // is not that placeholder, the text is blanked instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } 
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                 statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is shown without the -1 check used elsewhere.
          int duration = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
          seekBar.setProgress(duration);
          setCurrentTimeText(TimeFormatter.format(duration));
        }
        else {
          int duration = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(duration));
        }
      }
      else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    
    // Expandable playlists are saved on stop once loaded, unless the manager is already saving or
    // expanding.
    if (playlistExpandable && playlist != null && !Radio14057_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task holds a reference to this activity, so it is cancelled before the cache
    // service is unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Resetting bindingStarted lets the next onStart bind again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingStarted = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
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

    // Cached views are dropped, so the next updates look them up again.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }

  /**
   * Only expandable playlists are refreshed on return. If the last status is EXPANDED the playlist
   * is expanded again; if it is SAVED the saved file is reloaded, accepted if under 24 hours old;
   * any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio14057_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Delegates to the shared static checker.
   */
  @Override
  protected boolean isParentReachable() {
    boolean reachable = true;
    reachable = parentChecker.isReachable(this, "material");
    return reachable;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The keys match those read in onCreate. The info dialog's scroll offset is captured only while
   * the dialog is showing; otherwise the restored value defaults to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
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

    outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * For the info dialog it fills the title, falling back to track_has_no_title. Each of artist,
   * album, year, status and description is shown with its heading and divider only when non-empty.
   * For the progress dialog it starts the fetch for pendingTrackItem, or removes the dialog when
   * there is no track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      case DIALOG_NOW_PLAYING_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View labelView;
          View separatorView;
          
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String metadataTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(metadataTitle);
          }
          
          labelView = trackInfoView.findViewById(R.id.artist_heading);
          separatorView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          labelView = trackInfoView.findViewById(R.id.album_heading);
          separatorView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          labelView = trackInfoView.findViewById(R.id.year_heading);
          separatorView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
          separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          labelView = trackInfoView.findViewById(R.id.description_heading);
          separatorView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting delays the scroll until the description has been laid out, so the
                // restored offset can take effect.
                scrollView.post(new Runnable() { 
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_NOW_PLAYING_INFO: {
        final AudioItem track = pendingTrackItem;
        if (track != null) {
          // Live streams fetch stream status unless this URI failed last time. A failed result
          // records the URI, so the next request for it shows empty info without fetching.
          if (track.type.isLiveStream()) {
            if (isNewErrorHtml(track.uri)) {
              pendingTrackItem = track;
              StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                @Override
                public void onResult(TrackInfo2 info) {
                  if (info == null || info == TrackInfo2.empty()) {
                    lastErrorHtml = track.uri;
                  }
                  showTrackInfo(track, info);
                }
              };
              
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { track.uri });
            }
            else {
              showTrackInfo(track, TrackInfo2.empty());
            }
          }
          else {
            pendingTrackItem = track;
            // The callback clears the fetch state and then posts the dialog swap to the main
            // thread; a null result keeps the track's own title and leaves artist, album and year
            // empty.
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_NOW_PLAYING_INFO);
                      trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
                      trackInfoAlbum = info != null ? info.album : "";
                      trackInfoArtist = info != null ? info.artist : "";
                      trackInfoYear = info != null ? info.year : "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = track.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_NOW_PLAYING_INFO);
                    }
                  });
                }
              }
            };
            
            if (track.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              
              try {
                String assetName = track.uri;
                String location = playlist != null ? playlist.folder : null;
                // Asset names are relative to the playlist's folder when it has one. Example:
                // folder "music" and URI "a.mp3" open "music/a.mp3".
                boolean subfolder = location != null && !"".equals(location);
                if (subfolder) {
                  assetName = location + "/" + assetName;
                }
                AssetFileDescriptor fd = getAssets().openFd(assetName);
                assetTask.execute(new AssetFileDescriptor[] { fd });
              }
              catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_NOW_PLAYING_INFO);
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask metadataTask = new RemoteInfoTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] { track.uri });
            }
          }
        }
        else if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_NOW_PLAYING_INFO);
            }
          });
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);        
  }
}
