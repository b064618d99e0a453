/*
 * Drives a list screen that plays a station playlist through a bound AudioService, keeps an
 * AudioCacheService's per-track markers in line with the files on disk and with what is playing,
 * and offers track details, sharing and ringtone options for each row. onCreate builds the
 * playlist from resource arrays or asks Radio13956_PlaylistManager to load or expand it, and those
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the new
 * playlist and hands it to the service. onStart binds both services and registers the receivers;
 * onStop unbinds and unregisters them, keeping the playlist manager receiver while no playlist has
 * arrived. Playback commands go to the service as startService intents, and its state, position
 * and now-playing broadcasts update the buttons, seek bar and title. The playlist field, the
 * service reference and the pending ringtone type and index are shared across callbacks, dialogs
 * and permission results.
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

public class Radio13956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;
  /**
   * One checker is held statically for all instances of this screen; isParentReachable passes it
   * this activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  /**
   * Station index used for the share text when nothing better is available; -1 means unset, and
   * onCreate replaces it with StationNames' default index.
   */
  int stationId = -1;

  // status for bringing indefinite progress indicator
  private boolean startProgressWhenReady;
  /**
   * Set when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only while
   * this is true, and the value is saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * The refresh menu item, or null before the menu exists or after the item was removed; while it
   * is null startRefreshSpinner records a deferred start in startProgressWhenReady instead.
   */
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState while
   * the dialog shows and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets
   * it to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * Chooses between loading or expanding through the playlist manager and building the playlist
   * straight from resources; it also gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  private boolean retaining;

  /**
   * Background lookup feeding the track info dialog; non-null from the start of a lookup until
   * showTrackInfo runs or the progress dialog is cancelled, and cancelled in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose details are being fetched. It is saved as a parcelable, so after recreation
   * onCreate treats a lookup as pending and onPrepareDialog can start it again.
   */
  AudioItem trackInfoItem;
  /**
   * Uri of the last live stream whose lookup gave null or empty info; hasNewHtml compares against
   * it so that stream is not queried again, and any stream lookup that returns real info sets it
   * back to null.
   */
  volatile String lastBadHtml;
  /**
   * Dialog texts filled by setTrackInfo, restored from the saved bundle and read by
   * onPrepareDialog, which hides the section for each one that is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * True while the track info dialog is meant to be visible; its OK button and cancel both clear
   * it, and onPrepareDialog fills the view only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * Ids for the managed dialogs: showDialog creates one through onCreateDialog the first time and
   * runs onPrepareDialog on every show, and removeDialog drops it so the next show builds it
   * again.
   */
  static final int DLG_TRACK_INFO = 2;
  static final int DLG_GETTING_TRACK_INFO = 3;

  /**
   * Builds the two managed dialogs: the track info dialog around a freshly inflated view, and an
   * indeterminate progress dialog shown while details are fetched. Any other id goes to the
   * superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DLG_TRACK_INFO:
        // The inflated view is kept in a field because onPrepareDialog fills its sections and
        // onSaveInstanceState reads its scroll position; each rebuild of this dialog replaces it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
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

      case DLG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Backing out of the progress dialog stops the running lookup and forgets the item, so
            // onSaveInstanceState no longer records a pending lookup; removeDialog makes the next
            // request build a new progress dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DLG_GETTING_TRACK_INFO);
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
   * Created with the activity, so it posts to the main thread's looper; lookup results reach the
   * dialogs through it.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Finishes a lookup: clears the task and pending item at once, then on the main thread swaps the
   * progress dialog for the track info dialog filled from info. Null or TrackInfo2.empty() info
   * still shows the dialog, only without the status block.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DLG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          // A new lookup opens the dialog at the top rather than at a scroll position left from an
          // earlier track.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from one item and its lookup result; artist, album and year are always
   * set to empty strings here, and the description always comes from the item.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    String text;
    // TrackInfo2.empty() is compared by identity and treated like null: no status block is
    // shown.
    if (info != null && info != TrackInfo2.empty()) {
      String crlf = System.getProperty("line.separator");
      // With a song title, the dialog title stacks the item title, a blank line and the song.
      // Example: item "Morning Mix" with song "Blue" gives "Morning Mix", an empty line, then
      // "Blue"; an empty song title leaves just "Morning Mix".
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
      // The status block is five lines: online or offline by whether status is non-zero, then
      // current and unique listeners, peak, maximum and bitrate, each from a format string
      // resource.
      text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
          getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
          getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      text = "";
    }

    trackInfoShoutcast = text;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Last text given to setTrackTitle, even when the title view was missing; it is saved across
   * recreation, and broadcast handling compares it with the no_track string to decide whether to
   * blank the title.
   */
  String statusText;

  /**
   * Builds the share line for one item. A titled item yields its title plus a parenthesised list
   * of whichever artist, album and year are non-empty, then the uri for remote items; an untitled
   * item yields its uri; a null item yields an empty body. Example: title "Song", artist "A", no
   * album, year "1999" gives "Song (A, 1999)". The body is always wrapped in the listening_to
   * format.
   */
  private String buildListeningToText(AudioItem item) {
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

        text = title;
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) text += ", " + album;
            if (hasYear) text += ", " + year;
          } else if (hasAlbum) {
            text += album;
            if (hasYear) text += ", " + year;
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }

        if (item.isRemote()) {
          if (text.length() > 0) text += " ";
          text += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Starts the ringtone flow once writing system settings is allowed. The type (1 ringtone, 2
   * notification, 3 alarm) and the track index are parked in the pending fields first, because a
   * permission answer arrives later through onRequestPermissionsResult, which uses the type as its
   * request code. With storage access already granted the sound is set at once and the pending
   * values are cleared.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    // Writing the sound file needs external storage access; without it the flow either explains
    // first or asks directly, and returns in both cases.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // We need to request permissions
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // request permissions (dialog approval/denial result will be sent to onRequestPermissionsResult)
                    ActivityCompat.requestPermissions(Radio13956.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining, or any other button, abandons the request so a later permission
                    // result cannot act on a stale track.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the explanation is treated the same as declining.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }

      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      return;
    }

    // Maps the type to the RingtoneManager constant; any value other than 1, 2 or 3 does nothing
    // but still clears the pending state.
    switch (type) {
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument;
   * cancelling goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Asks the user to allow writing system settings and, on agreement, opens the system screen for
   * this app. The answer is read in onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION,
   * which resumes setRingtoneWithPermission from the pending type and index stored here.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Shows exactly one of play and pause. Playing counts only when the service holds this screen's
   * playlist, so playback of another playlist leaves play visible here. The buttons are looked up
   * once and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlaylistActive();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null uri other than the last one that failed; with no failure recorded every
   * non-null uri passes.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Reuses one Toast for all messages, replacing its text each time; null or empty text shows
   * nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * The blinker may have left the time hidden, so stopping it forces the time view visible again;
   * nothing happens until the time view has been found.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the seek bar back to the start and the time to 0:00, finding the seek bar again if onStop
   * cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * Handles the audio service's local broadcasts. Each one is ignored unless the service is
   * playing this screen's playlist, so broadcasts about another playlist's playback change nothing
   * here. State changes update title, buttons, blinking and time and then redraw the list;
   * position changes move the seek bar and time; now-playing changes set the title; error
   * broadcasts show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistActive()) return;

      if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws when the state extra is missing or names no PlaybackState constant,
        // so the service must send one of its constant names.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            // Preparing a track starts the display from zero and ends any pause blink before the
            // first position broadcast arrives.
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already reads the no_track text, which is
            // kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // Rows reflect playback state, so every state change redraws the whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is null after onStop until it is found again; in that case only the time
        // text moves.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
          return;
        }
        int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(pos));
        return;
      }

      if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. Non-empty text is replaced by an
        // empty title while the service is stopped, unless the title already reads no_track or was
        // never set.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }

        setTrackTitle(text);
        return;
      }

      // Only ERROR broadcasts reach the body here; a missing message leaves the title unchanged.
      if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to playlist manager results. A loaded or expanded playlist replaces the current one
   * with repeat off and the saved shuffle order, is reconciled with the service and shown, and is
   * also handed to the service when it has no playlist or already plays this one. A load that
   * finds nothing starts an expansion, and an expansion result or expansion error stops the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Starts true and is cleared when no service is bound or the service holds a different,
      // non-null playlist; a service without a playlist still receives this one.
      boolean attachToService = true;

      if ("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          attachToService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        // The manager passes its result through a static slot rather than the intent; an empty
        // slot leaves the current playlist untouched.
        Playlist newPlaylist = Radio13956_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshTrackList();
          // A freshly loaded playlist is written back right away; the expanded case skips this
          // because the expand request already asks the manager to save afterwards.
          savePlaylist();

          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // blink if paused
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }

      if ("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be used, so one is built by expansion; its result arrives later
        // as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }

      if ("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          attachToService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist newPlaylist = Radio13956_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshTrackList();

          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops whether or not the manager actually had a playlist ready.
        stopRefreshSpinner();
        return;
      }

      if (!"com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status string that names no PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // keeps the current position and state of the service's playlist when a new instance of the same playlist arrives
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Does nothing until the service is bound. A service with no playlist simply receives the new
    // one, with no index or state copied.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // This asks whether the service already holds newPlaylist itself. If it does, index
        // reconciliation is skipped and only the player state is copied.
        if (current != newPlaylist) {
          // If the service is playing some other playlist the method returns here, before
          // setPlaylist, so the service keeps what it has.
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The old instance's index is trusted only when it points at the item the service is
          // actually on; otherwise the service's current item is searched in the new instance,
          // first as an item and then by uri. Example: the service plays an item that sat at index
          // 4 and now sits at 2; indexOf returns 2 and the new playlist's index becomes 2. No
          // current item gives -1.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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

          // An index the new playlist rejects, such as -1 from a failed search, leaves its own
          // current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets saveListState and the list rows report the real
        // playback state.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise records the request so
   * onCreateOptionsMenu starts it once the menu is built. The flag is saved across recreation.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh view if present and always drops any deferred start.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * -1 in either pending field means no ringtone request is waiting; the two are set together and
   * cleared together.
   */
  int pendingPermissionType = -1;
  int pendingTrackIndex = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed by
   * refreshTrackList or onServiceConnected, whichever first finds both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the audio service. On connect it stores the service, refreshes the controls,
   * restarts the pause blink, and settles whose playlist instance is used: a matching non-empty
   * service playlist replaces ours so both share one object, an empty or missing one is replaced
   * by ours, and a different one is left alone. A pending auto-play track then starts only if the
   * service is stopped, or paused on a different playlist.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service is taken from the reference the binder carries; every use that follows checks
      // it for null first.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // If there's a playlist, check whether it's already associated with the service.
      // If not, transfer the one we have.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The adapter is switched to the service's instance as well, so the list and the field
            // show the same object.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Auto-play runs once: the track index and the first-track flag are cleared whether or not
        // playback started, and the first-track path is skipped.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
          return;
        }

        if (autoPlayFirstTrack) {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference, and onStop skips
      // unbinding once the flag is false.
      serviceBound = false;
    }
  };

  /**
   * On connect, makes the cache service use the shared cache file, merges this screen's own cache
   * file into it, and then starts a CacheSyncTask, which reads the merged entries to reconcile
   * markers with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio13956_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio13956.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheConnection = null;
    }
  };

  private int swatchColor;
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheConnection cacheConnection;
  private Toast toast = null;

  /**
   * Which optional row menu entries are offered; onCreateItemContextMenu adds an entry only when
   * its flag is set, and onContextItemSelected checks the flag again before acting.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationSoundMenuEnabled = false;
  private boolean alarmSoundMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  /**
   * Visibility the blinker applies on its next tick; it flips on every tick.
   */
  private boolean titleVisibleToggle = false;

  private boolean autoPlayFirstTrack;

  /**
   * Reconciles the cache service's per-track markers with the files on disk and with the service's
   * playback, off the main thread. For each playlist item with a cache entry, a complete mark is
   * dropped when caching is off or the file is gone, and a DOWNLOADED entry becomes complete or
   * resets to NONE. With a bound service it also starts queued auto downloads, turns stale PLAYING
   * or STREAMING marks into STOPPED, and marks the service's current item. It returns whether
   * anything changed, and onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio13956 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist activityPlaylist = activity.playlist;
      boolean changed = false;

      if (activityPlaylist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist no item can be current, so AudioItem.empty()
          // is compared instead of the service's item.
          AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // The loop checks for cancellation before each item, so the cancel in onStop ends it at
          // the next item.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filename = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (activity.audioCacheService.hasItem(filename)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                // Example: an entry marked complete whose file was deleted, or any complete entry
                // while caching is disabled, loses its complete mark.
                if (cacheItem.complete) {
                  if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setComplete(filename, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(filename, true);
                  } else {
                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded only when auto download is allowed and the item is
                // downloadable and not a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceHasPlaylist || !isCurrent)) {
                  // service isn't playing this playlist, but markers say its playing
                  activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's own state decides the current item's mark: STREAMING or PLAYING
              // while playing, PAUSED while paused; a stopped current item is left as it was and
              // does not count as a change.
              if (serviceHasPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a bound service only the completion marks are reconciled; playback marks are
          // left alone.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filename = item.uri;
              if (activity.audioCacheService.hasItem(filename)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                if (cacheItem.complete) {
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setComplete(filename, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(filename, true);
                  } else {
                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object ret) {
      Boolean changed = (Boolean) ret;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * False without a cache service or with a null or empty name; otherwise reports whether the file
   * at the service's path for that name exists.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private CacheSyncTask cacheTask;

  /**
   * The load, save and expand requests all use this file name, and the folder and entry together
   * form the asset path "Radio13956/radio_playlist_6" given to the playlist builders.
   */
  private static final String PLAYLIST_FILE = "Radio13956_playlist.json";
  private static final String PLAYLIST_FOLDER = "Radio13956";
  private static final String PLAYLIST_ENTRY = "radio_playlist_6";

  /**
   * Finds the time view on first use and caches it; without that view the text is dropped.
   */
  void setTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Plays one track through the service. The playlist's current index is set first so the playlist
   * handed to the service already points at the track, and the service is started with that index.
   * The item is taken from the adapter, so with no adapter or no service nothing is played, though
   * the index has still moved. Clearing trackTitleView makes the next updatePlaybackUi take the
   * title from the service.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      trackTitleView = null;

      // If the connection was lost, the same intent is used to bind again and the UI refresh waits
      // for onServiceConnected.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Negative indices are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) return;
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the row menu. Each entry's group id names the action and its item id carries the row
   * index, which onContextItemSelected reads back. The track info entry needs a real item, and the
   * ringtone entry also needs a phone radio. An invalid index or a missing playlist leaves the
   * menu empty.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneRadio()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the text survives recreation through
   * the saved state.
   */
  void setTrackTitle(String text) {
    this.statusText = text;

    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Shows the current playlist, creating the adapter once and later only swapping its playlist,
   * then restores the saved scroll. With both a playlist and a service it also handles auto-play:
   * a requested track, or else track 0 when autoPlayFirstTrack is set, starts only if the service
   * is stopped or paused on a different playlist. Without a service both requests wait for
   * onServiceConnected.
   */
  private void refreshTrackList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13956));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    restoreListScroll();

    if (playlist != null && audioService != null) {
      // The requested track is consumed even when playback was not started, so a later refresh or
      // connection does not start it again.
      if (autoPlayTrack >= 0) {
        boolean serviceIsUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceIsUsingOurPlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayFirstTrack) {
        boolean serviceIsUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceIsUsingOurPlaylist)) {
          playTrack(0);
        }
      } else {
        // With nothing requested this returns before autoPlayFirstTrack is touched.
        return;
      }

      autoPlayFirstTrack = false;
    }
  }

  /**
   * Applies the order to this playlist and to whatever playlist the service holds, stores it as
   * "PLAYLIST_MODE", which getPlaybackOrder reads before anything else, and shows the toast if one
   * is given. commit writes the preference synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Sets the repeat mode through the service and on this playlist and stores it as "REPEAT_MODE".
   * Loaded, expanded and resource-built playlists are all given RepeatMode.OFF regardless of this
   * value.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Publishes the playlist through the manager's static slot and then starts a SAVE request for
   * PLAYLIST_FILE.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.action.SAVE", null, this, Radio13956_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Radio13956_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load PLAYLIST_FILE, passing maxAgeMillis as the age limit extra;
   * PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
   * expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.action.LOAD", null, this, Radio13956_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Preferences file for shuffle and repeat, shared by name; the list position and player state go
   * to the per-activity getPreferences file instead.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static final String EXTRA_NOW_PLAYING_NOTIFICATION = "fromNotification";

  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private PlayerType playerType = PlayerType.STREAM;

  private int lastRotation = -1;

  /**
   * Refreshes controls from the service, but only while it plays this playlist. The title is taken
   * from the service only when the title view has not been found yet. A position of -1 shows 0:00.
   * While playing, the progress updater is scheduled after 1000 ms; the buttons follow the
   * service's playing state.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * True only with a bound service and a playlist the service treats as the same one.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Ticks once a second while the service plays, rescheduling itself after each update and
   * stopping as soon as playback stops. It drives the seek bar and time while the seek bar exists,
   * and only the time once onStop has cleared the seek bar. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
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
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Each tick applies the pending visibility to the time view and flips it, so a paused track's
   * time alternates between shown and hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
        titleVisibleToggle = !titleVisibleToggle;
      }
    }
  });

  /**
   * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
   * stored.
   */
  private void restoreListScroll() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int top = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(top);
    }
  }

  /**
   * Stores the first completely visible row, or 0 when none is, along with the playlist's playback
   * state name and current index.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int top = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (top == RecyclerView.NO_POSITION) top = 0;

      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", top);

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
   * Resolves the shuffle order: the saved preference wins, then this playlist's mode, then the
   * service's, and SEQUENTIAL when none of these exists. Example: no saved value and no playlist
   * but a bound service in SHUFFLE gives SHUFFLE. valueOf throws on a saved name that is not a
   * ShuffleMode constant.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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

  //
  // Activity lifecycle
  //

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and list and restores dialog and title state, then obtains a playlist:
    // built from resource arrays at once when it cannot be expanded, otherwise requested from the
    // playlist manager, whose answer comes by broadcast once onStart has registered the receiver.
    // If the manager is already busy, its pending result is awaited instead.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio13956_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated controls with the id from their own layout; a failed inflate
      // hides the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up once and reused; updatePlayPauseButtons shares the cached references.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // Get RecyclerView object from xml
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Set RecyclerView type to LinearLayout
    recyclerView.setHasFixedSize(true); // performance improvement
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // A value kept from earlier stays; only the unset -1 takes the default.
    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(this);
    }

    boolean wasShowingTrackInfo;

    // Every key read here must match the one onSaveInstanceState writes, including "LastBad7Html".
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved pending item counts as a dialog in progress, which changes the age limit the load
      // below passes.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        wasShowingTrackInfo = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      wasShowingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Auto-play comes only from the launching intent; -1 means none.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_NOW_PLAYING_NOTIFICATION, false);
    }

    autoPlayFirstTrack = false;

    // When the manager is not already loading or expanding, this decides whether to load or build;
    // otherwise the running job's broadcast will deliver the playlist.
    if (!Radio13956_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio13956_track_types, R.array.Radio13956_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Unless the track info dialog was showing or pending before recreation, the age limit
        // passed is 86400000 ms (24 hours); otherwise it is 0.
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
      } else {
        // Radio Stream - just make a basic playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_FOLDER + "/" + PLAYLIST_ENTRY;
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio13956_track_files, R.array.Radio13956_track_titles, R.array.Radio13956_track_descriptions, R.array.Radio13956_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    } else {
      if (savedInstanceState == null) {
        // After recreation the saved flags already hold these values, so they are recomputed only
        // on a fresh start.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio13956_track_types, R.array.Radio13956_track_files);
      }
      if (Radio13956_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
    applyThemeColors(-1);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio13956_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private int accentColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * -1 means no swatch, leaving the control bar's background as it was; the accent is applied
   * either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(this.swatchColor);
      }
    }

    applyThemeColors(accentColor);
  }

  /**
   * Picks the accent, either from the toolbar theme's text color when -1 is passed or from the
   * argument, and tints play, pause and stop and colors the title and time with it. With -1 and no
   * toolbar theme the previous accent stays. secondaryColor starts as the accent and takes the
   * theme's accent color when a toolbar theme exists.
   */
  private void applyThemeColors(int accentColor) {
    if (accentColor == -1) {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.accentColor = accentColor;
      }
    } else {
      this.accentColor = accentColor;
    }

    // get basic overall theme color
    this.secondaryColor = this.accentColor;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
    }

    // color icons
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.accentColor);
    }

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(this.accentColor);
    }

    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null) {
      icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Inflates the options menu, pins share as an action with its icon or removes it, and keeps
   * refresh only when the playlist can be refreshed. A spinner requested before the menu existed
   * is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup and stops the blinker. The playlist manager receiver is unregistered here
   * as well, because onStop keeps it while no playlist has arrived.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinker.stop();
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves dialog and title state under the keys onCreate reads back. The scroll position is
   * measured only while the info dialog shows; otherwise no scroll is stored and onCreate falls
   * back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play hands this playlist to the service and starts it at the
   * current index. Previous and next go to the service when it plays this playlist, else move this
   * playlist's index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Example: a playlist whose current index is 3 starts the service at track 3; with no
          // playlist it starts at 0.
          intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        // Reached only when there is no playlist at all.
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or a null mode counts as OFF, so the first press sets ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
   * Routes options items. The shuffle items leave handled false, so the superclass also sees them
   * after the mode is set; the repeat items count as handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The list position is stored before expanding so restoreListScroll can return to it once
        // the expanded playlist is shown.
        saveListState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.share:
        // The share text comes from the service first: its now-playing text unless that is the
        // no_track string, plus the uri of a remote current item. Without a service track the
        // playlist's current item is used, and if all of this is empty the station name is used.
        // Example: a remote track whose text is no_track yields just its uri.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) message += " ";
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildListeningToText(playlist.getCurrentItem());
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, StationNames.getName(this, stationId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(intent);
        handled = true;
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Back from the write-settings screen: if writing is now allowed and a request is pending, the
   * flow continues to the storage permission step; otherwise the pending request is dropped. Every
   * result also goes to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before Android M writing system settings needs no runtime grant, so the answer is always true
   * there.
   */
  private boolean canWriteSettings() {
    boolean ret;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ret = Settings.System.canWrite(this);
    } else {
      ret = true;
    }

    return ret;
  }

  /**
   * Treats a missing telephony manager as having a phone; only PHONE_TYPE_NONE counts as no radio.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission, so a grant sets
   * the matching sound for the pending track and a denial does nothing. The pending values are
   * cleared after every result, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Sends one track to SetRingtoneService as the given sound type after checks in this order:
   * storage mounted, playlist present, index valid and item found, not a live stream, and for a
   * ringtone a phone radio. Each failed check shows a toast instead.
   */
  private void startSetRingtone(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Names a RingtoneManager type for messages; any other type throws IllegalArgumentException.
   * Callers here pass only ringtone, notification or alarm.
   */
  private String getSoundTypeName(int type) {
    int text;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        text = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        text = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        text = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(text);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Runs on every show of a managed dialog. For the info dialog it fills each section and hides
   * the heading, divider and text of any empty one. For the progress dialog it starts the lookup
   * for trackInfoItem: stream metadata for live streams, asset metadata for bundled files, remote
   * metadata otherwise. A live stream that failed last time skips the query and shows empty info.
   * With no item the progress dialog is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DLG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title falls back to the track_has_no_title text.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        // manage header/data visibility based on if there is any data

        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) artistHeader.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) albumHeader.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeader != null) yearHeader.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // dialog layout is deferred; wait until we are posted before calling method to scroll
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DLG_GETTING_TRACK_INFO) {
      // Because this runs on each show, including a progress dialog restored after recreation, the
      // lookup starts again from the saved item.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // If item is a stream, get metadata from server.
          if (hasNewHtml(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
              @Override
              public void onResult(TrackInfo2 info) {
                // Example: a stream that returns nothing has its uri recorded here; the next
                // request for that uri shows the dialog without the status block and without a new
                // StreamInfoTask. A real answer clears the record.
                lastBadHtml = info == null || info == TrackInfo2.empty() ? item.uri : null;
                showTrackInfo(item, info);
              }
            });
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }

        trackInfoItem = item;
        TrackInfoCallback listener = new Radio13956$ShowTrackInfoCallback(this, item);

        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String filename = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "Radio13956" and uri "a.mp3" open "Radio13956/a.mp3"; a null or
            // empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }

        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }

      // With no item to look up, the progress dialog is removed on a later turn of the main loop.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DLG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Handles row menu choices: the group id picks the action and the item id is the row index set
   * when the menu was built. Ringtone, notification and alarm first need the write-settings grant,
   * then storage access. Other groups share, show info, download with or without play, cancel or
   * delete a cached copy, play, pause, stop or rewind a row; pause, stop and rewind touch the
   * service only when the row is its current track in this playlist.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // -1 carries no row index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    AudioItem audioItem;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            // we need to ask for permission; do so
            requestWriteSettingsPermission(1, itemId);
          }
        }
        return true;

      case 2:
        if (notificationSoundMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        return true;

      case 3:
        if (alarmSoundMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        return true;

      case 4:
        if (shareMenuEnabled) {
          Intent shareMediaIntent = null;

          if (playlist != null) {
            audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = buildListeningToText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
              }
              shareMediaIntent = new Intent(Intent.ACTION_SEND);
              shareMediaIntent.setType("text/plain");
              shareMediaIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareMediaIntent != null) {
            startActivity(shareMediaIntent);
          }
        }
        return true;

      case 6:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // The item is stored before showDialog because onPrepareDialog reads it to start the
            // lookup.
            trackInfoItem = audioItem;
            showDialog(DLG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The play request is wrapped in a PendingIntent handed to the cache service with the
            // download; it carries the track index, playlist id, manager prefix, title and a
            // pending load request for PLAYLIST_FILE.
            int requestCode = RequestCodes.next();
            Playlist startingAudioPlaylist = playlist;
            String startingAudioItemTitle = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            if (startingAudioPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", startingAudioPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13956_PlaylistManager.getActionPrefix());
            if (startingAudioItemTitle != null && !startingAudioItemTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", startingAudioItemTitle);
            }

            Intent listIntent = Radio13956_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));

            PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pendingPlayTrackIntent != null) {
              // With a bound cache service the download is requested directly; otherwise a
              // DOWNLOAD intent with autoplay set carries the same pending play request.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingPlayTrackIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;

      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Download only: an unbound cache service is reached by a DOWNLOAD intent with
            // autoplay off.
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.startDownload(audioItem.uri);
            }
          }
        }
        return true;

      case 13:
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;

      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;

      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;

      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;

          // Rewinding the service's current track resets the service position and the cached
          // progress; any other row only has its cached progress set to 0, and only with a bound
          // cache service. The list is redrawn when either happened.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        return true;

      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Deletion goes through a DELETE intent when the cache service is not bound.
            if (audioCacheService == null) {
              Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCache(audioItem.uri);
            }
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * On return to a stopped screen with an expandable playlist, the manager's last status decides:
   * EXPANDED triggers a new expansion, SAVED a reload with an age limit of 86400000 ms; any other
   * status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio13956_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Seeds the manager with a playlist built from the asset path and the current shuffle order,
   * then asks it to expand from the resource arrays and save to PLAYLIST_FILE afterwards. The
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13956_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.assetPath = PLAYLIST_FOLDER + "/" + PLAYLIST_ENTRY;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio13956_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13956_track_files);
    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13956_track_titles);
    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13956_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13956_track_types);
    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpinner();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is stored on every pause so a later refresh or restart can scroll back to
    // it.
    saveListState();

    retaining = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && playlist != null && !Radio13956_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    // Receivers are registered in onStart and removed here, so a stopped screen gets no
    // broadcasts, except the playlist manager's while the playlist is still loading.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // While no playlist has arrived this receiver stays registered so a pending load or expansion
    // still lands; onDestroy removes it.
    if (playlistManagerReceiver != null && playlist != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared views are found again on next use; with trackTitleView null the next
    // updatePlaybackUi takes the title from the service again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Binds the audio service unless it is bound or a bind is pending, binds the cache service, and
   * registers each receiver that is not already registered. bindService connects asynchronously,
   * so the final updatePlaybackUi acts only on a service reference kept from before the stop, and
   * onServiceConnected repeats it once connected.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start; onStop unbinds it only when cacheBound was set by
    // a connection.
    bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Skipped when the playlist receiver survived onStop because no playlist had arrived.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }
}
