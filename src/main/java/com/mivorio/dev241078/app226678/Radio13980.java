/*
 * Runs the screen for one radio station's track list: it shows the list, binds to a playback
 * service and a cache service, and turns taps and menu picks into intents for those services and
 * for a ringtone service. The playlist is built from resource arrays at once when it cannot be
 * expanded; otherwise a playlist manager service loads or expands it and broadcasts the result,
 * and PlaylistManagerReceiver swaps the new list in, syncs it with the playback service and
 * rebinds the adapter. The fields playlist, audioService and audioCacheService are filled by
 * service callbacks and broadcasts and read almost everywhere, so most methods first check them
 * for null. onStart binds both services and registers the local receivers, and onStop unbinds and
 * unregisters them, so service calls only act between the two. Track info lookups run as
 * background tasks whose results reach the managed dialogs through handler.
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
 * The activity itself is the click, item-click and context-menu listener for its playlist adapter,
 * so all playback actions from rows and buttons arrive in this class.
 */
public class Radio13980 extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
 private static boolean firstRun = true;
 /**
  * A single helper shared by every instance of the activity; isParentReachable asks it whether a
  * parent screen can be reached.
  */
 private static MivorioActivity.ParentChecker analyticsHelper = new MivorioActivity.ParentChecker();
 private int accentColor;

 /**
  * Created each time the cache service connects and cancelled in onStop, so at most one
  * reconciliation pass belongs to the current start.
  */
 private Radio13980.CacheSyncTask cacheSyncTask;

 /**
  * progressRunning means the refresh progress must be shown once the menu item exists;
  * needRefreshAction keeps the refresh item in the menu; playlistExpandable selects the
  * manager-driven load path; retainingInstance is set during configuration retention and cleared
  * in onPause; refreshPending, when true, makes the first track play once both playlist and
  * service are ready.
  */
 private boolean progressRunning, needRefreshAction, playlistExpandable, retainingInstance, refreshPending;

 /**
  * Null before the options menu is built or when the refresh item was removed; showRefreshAction
  * then only records progressRunning.
  */
 private MenuItem refreshMenuItem;

 /**
  * The list shown in the recycler view; it is replaced on each load or expand broadcast and can be
  * the very object the playback service holds.
  */
 private Playlist playlist;
 /**
  * -1 until onCreate reads the station's default index.
  */
 int defaultIconColor = -1;

 /**
  * True only between the cache service's onServiceConnected and onServiceDisconnected or onStop;
  * onStop unbinds only when it is set.
  */
 private boolean audioCacheBound;
 private CacheConnection audioCacheInfo;
 private Radio13980.AudioServiceReceiver audioServiceReceiver;
 private Radio13980.SetRingtoneReceiver setRingtoneReceiver;
 private Radio13980.PlaylistManagerReceiver playlistManagerReceiver;
 private LocalBroadcastManager broadcastManager;

 /**
  * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
  * waiting on a permission; -1 in both means nothing pending, and every path that ends a request
  * resets both together.
  */
 private int pendingPermissionType = -1;
 private int pendingPermissionAction = -1;

 /**
  * Views are looked up lazily through findViewById and cached; onStop drops trackTitleView and
  * seekBar so the next use looks them up again.
  */
 private TextView currentTimeView;
 private TextView trackTitleView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 private ImageButton stopButton;
 private SeekBar seekBar;

 /**
  * These flags gate context-menu entries and the share action; as declared here, only the share
  * entries appear.
  */
 private boolean showRingtoneOption = false;
 private boolean showNotificationOption = false;
 private boolean showAlarmOption = false;
 private boolean showShareOption = true;
 private boolean showShareAction = true;

 /**
  * Flipped on each blink tick so the current-time view alternates between visible and invisible.
  */
 private boolean toggleTitleVisible = false;

 /**
  * Created with the activity on its thread, so runnables posted here from lookup callbacks touch
  * dialogs and fields on that thread.
  */
 private final Handler handler = new Handler();

 /**
  * Display rotation read in onCreate.
  */
 private int lastRotation = -1;
 /**
  * Track index from the launching intent's extra, -1 for none; it is consumed once, as soon as
  * both a playlist and the playback service are available.
  */
 private int autoPlayTrack = -1;

 /**
  * Refreshed from PodcastPreferences on every onStart.
  */
 private PlayerType playlistMode = PlayerType.STREAM;

 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;

 /**
  * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
  */
 private Toast toast = null;

 /**
  * Defaults until applyToolbarColors replaces them from the theme or a toolbar swatch.
  */
 private int toolbarColor = 0xdfffffff;
 private int toolbarColorAccent = 0xdfffffff;

 /**
  * Last text written by setTrackTitle; saved across recreation and compared with the no_track
  * string to decide whether to clear the title.
  */
 private String statusText;

 /**
  * serviceBinding blocks a second bindService call while one is already in flight; both flags are
  * cleared together in onStop.
  */
 private boolean serviceBound = false;
 private boolean serviceBinding = false;
 private AudioService audioService;
 /**
  * Connection for the playback service; besides storing the reference it hands the service this
  * playlist and resolves any pending autoplay or refresh.
  */
 private ServiceConnection audioServiceConnection = new ServiceConnection() {
  public final void onServiceConnected(ComponentName className, IBinder service) {
   // The binder carries a reference to the service object, which is read out and stored; later
   // code still checks audioService for null.
   Radio13980.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
   serviceBound = true;
   // Refreshes title, time and buttons right away because no state broadcast may arrive until the
   // service state changes.
   updateNowPlayingUi();
   // When the service is paused on this playlist, the time display starts blinking just as a
   // Paused broadcast would make it.
   if (audioService != null && isPlaylistPlaying()) {
    if (audioService.getState() == AudioService.PlaybackState.Paused) {
     if (titleFlasher != null)
      titleFlasher.start();
    }
   }

   if (playlist != null && audioService != null) {
    Playlist albumPlaylist = audioService.getPlaylist();
    // A service with no tracks adopts this playlist, without autoplay, so play requests have a
    // list to index into.
    if (albumPlaylist == null || albumPlaylist.size() == 0) {
     audioService.setPlaylist(playlist);
     audioService.playerType = PLAYER_TYPE_STREAM;
     audioService.setAutoPlay(false);
    } else if (playlist.isSamePlaylist(albumPlaylist)) {
     playlist = albumPlaylist;
     audioService.playerType = PLAYER_TYPE_STREAM;
     audioService.setAutoPlay(false);
     final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
     if (adapter != null)
      adapter.setPlaylist(albumPlaylist);
    }
    // The autoplay track starts only when the service is stopped, or paused on some other
    // playlist; a paused session of this playlist is left alone. Either way the request is
    // consumed.
    if (autoPlayTrack >= 0) {
     if (audioService.isStopped() ||
       (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
      playTrack(autoPlayTrack);
     }
     autoPlayTrack = -1;
     refreshPending = false;
    } else if (refreshPending) {
     playTrack(0);
     refreshPending = false;
    }
   }
  }

  public final void onServiceDisconnected(ComponentName arg0) {
   // Only the flag is cleared; audioService keeps its last reference until onDestroy.
   serviceBound = false;
  }
 };

 /**
  * Connection for the cache service: it switches the service to its shared data file, merges this
  * station's own cache file into it, then starts a CacheSyncTask to reconcile entries with the
  * playlist.
  */
 private ServiceConnection audioCacheConnection = new ServiceConnection() {
  public final void onServiceConnected(ComponentName className, IBinder service) {
   audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
   audioCacheBound = true;
   audioCacheService.switchToFile("audio_cache.dat");
   audioCacheService.loadAndMerge("Radio13980_cache.dat");
   // A fresh task is needed on every connection because an AsyncTask can execute only once.
   cacheSyncTask = new CacheSyncTask();
   cacheSyncTask.activity = Radio13980.this;
   cacheSyncTask.execute();
  }

  public final void onServiceDisconnected(ComponentName arg0) {
   // audioCacheService is not cleared here, so code that tests it for null may still reach the
   // disconnected service.
   audioCacheBound = false;
   audioCacheInfo = null;
  }
 };

 /**
  * Null until the cache service connects; while null, cache actions are sent as intents to
  * AudioCacheService instead of direct calls.
  */
 private AudioCacheService audioCacheService;

 /*
  * Title flasher implementation.
  */
 private BlinkTimer titleFlasher = new BlinkTimer(new Runnable() {
   // Each tick toggles the current-time view, starting hidden because toggleTitleVisible begins
   // false: false shows INVISIBLE and sets true, the next tick shows VISIBLE and sets false.
   public final void run() {
    if (currentTimeView != null) {
     currentTimeView.setVisibility(toggleTitleVisible ? View.VISIBLE : View.INVISIBLE);
     toggleTitleVisible = !toggleTitleVisible;
    }
   }
  });

 /**
  * Polls the playback position once per second; it reposts itself only while the service reports
  * playing, so a pause or stop ends the loop.
  */
 private Runnable progressUpdater = new Runnable() {
  public final void run() {
   if (audioService != null) {
    if (seekBar != null) {
     int position = audioService.getPosition();
     // A position of -1 means no position is known, and the time text falls back to "0:00".
     if (position != -1) {
      seekBar.setProgress(position);
      setCurrentTimeText(TimeFormatter.format(position));
     } else {
      seekBar.setProgress(position);
      setCurrentTimeText("0:00");
     }
     // The repost goes through whichever view exists, seekBar first, since postDelayed needs an
     // attached view.
     if (audioService.isPlaying())
      seekBar.postDelayed(progressUpdater, 1000);
    } else {
     int position = audioService.getPosition();
     if (position != -1) {
      setCurrentTimeText(TimeFormatter.format(position));
     } else {
      setCurrentTimeText("0:00");
     }
     if (audioService.isPlaying())
      currentTimeView.postDelayed(progressUpdater, 1000);
    }
   }
  }
 };

 /**
  * The last stream URL whose status lookup failed; isNewStatus checks against it so that URL is
  * not queried again, and it is saved across recreation. Being volatile, a write from a task
  * callback is seen by the UI thread.
  */
 volatile String lastBadHtml;

 /**
  * Builds the "listening to" text for sharing. With title "Song", album "A", no artist and year
  * "1999" the description is "Song (A, 1999)"; a remote item then gets " " and its uri appended.
  * An empty title falls back to the uri, and a null item or one with neither gives an empty
  * description inside the listening_to format.
  */
 private String getListeningToText(AudioItem track) {
  String trackDescription = "";

  if (track != null) {
   String trackTitle = track.title;

   if (trackTitle != null && trackTitle.length() > 0) {
    String albumString = track.album;
    String artistString = track.artist;
    String yearString = track.year;

    boolean haveAlbum = albumString != null && albumString.length() > 0;
    boolean haveArtist = artistString != null && artistString.length() > 0;
    boolean haveYear = yearString != null && yearString.length() > 0;

    // The parenthesised part is added only if at least one of album, artist or year is non-empty,
    // and haveFirstPart decides where ", " separators go.
    if (haveAlbum || haveArtist || haveYear) {
     boolean haveFirstPart = false;
     StringBuilder sb = new StringBuilder(trackTitle).append(" (");

     if (haveAlbum) {
      sb.append(albumString);
      haveFirstPart = true;
     }
     if (haveArtist) {
      if (haveFirstPart)
       sb.append(", ");
      sb.append(artistString);
      haveFirstPart = true;
     }
     if (haveYear) {
      if (haveFirstPart)
       sb.append(", ");
      sb.append(yearString);
     }
     sb.append(")");
     trackTitle = sb.toString();
    }
    // Remote tracks carry their address so the shared text can be followed.
    if (track.isRemote())
     trackDescription = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
    else
     trackDescription = trackTitle;
   } else if (track.uri != null && track.uri.length() > 0) {
    trackDescription = track.uri;
   }
  }

  return getString(R.string.listening_to, trackDescription);
 }

 /**
  * Second step of setting a sound: WRITE_EXTERNAL_STORAGE. The request is remembered first so the
  * permission result or the dialog can finish or drop it; if the permission is already granted,
  * setRingtone runs at once with the type that matches the request code.
  */
 private void requestRingtonePermission(int requestCode, final int trackIndex) {
  pendingPermissionType = requestCode;
  pendingPermissionAction = trackIndex;

  final int permissionCheck = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

  if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
   // When the platform says a rationale should be shown, a dialog explains the need first and the
   // system request is made only after OK.
   if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int which) {
      switch (which) {
      case Dialog.BUTTON_POSITIVE:
       // pendingPermissionType holds the same request code passed in, so
       // onRequestPermissionsResult maps it back to the ringtone type.
       ActivityCompat.requestPermissions(Radio13980.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
       break;
      case Dialog.BUTTON_NEGATIVE:
      default:
       pendingPermissionType = -1;
       pendingPermissionAction = -1;
       break;
      }
     }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
     public void onCancel(DialogInterface dialog) {
      pendingPermissionType = -1;
      pendingPermissionAction = -1;
     }
    };
    showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
   } else {
    // The result arrives in onRequestPermissionsResult under requestCode.
    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
   }
  } else {
   switch (requestCode) {
   case 1:
    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    break;
   case 2:
    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    break;
   case 3:
    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    break;
   default:
    break;
   }
   // The request finished synchronously, so nothing stays pending.
   pendingPermissionType = -1;
   pendingPermissionAction = -1;
  }
 }

 /**
  * Asks the playlist manager service to load the saved playlist file; the answer comes back as a
  * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes PLAYLIST_MAX_AGE_MILLIS
  * (86,400,000 ms, one day) normally and 0 when the track info dialog was showing.
  */
 private void loadPlaylist(long maxAgeMillis) {
  Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio13980_PlaylistManager.class);
  intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
  startService(intent);
 }

 /**
  * Contents of the track info dialog; lookups fill them, onPrepareDialog reads them and
  * onSaveInstanceState saves them so the dialog survives recreation.
  */
 int trackInfoScrollY;
 String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
 private View trackInfoView;
 /**
  * The item whose info is being fetched; non-null only while a lookup is running, and saved so a
  * recreated activity starts the lookup again.
  */
 AudioItem pendingTrackInfoItem;
 TrackInfoTask trackInfoTask;
 boolean showingTrackInfo;

 /**
  * Receives a stream status lookup result; it clears the lookup state at once and posts the dialog
  * changes to handler because the callback thread is not assumed to be the UI thread.
  */
 private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
  trackInfoTask = null;
  pendingTrackInfoItem = null;
  if (handler != null) {
   handler.post(new Runnable() {
     public final void run() {
      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
      // The empty result is compared by reference with TrackInfo2.empty(), and a null or empty
      // result shows only the item title.
      if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
       trackInfoTitle = item.title;
       trackInfoShoutcast = "";
      } else {
       // The song title is appended after a blank line: item "Jazz" with song "X" becomes "Jazz",
       // two line breaks, then "X". Status and listener figures follow, one per line.
       final String breakString = System.getProperty("line.separator");
       trackInfoTitle = item.title;
       {
        if (trackInfo.getSongTitle().length() > 0)
         trackInfoTitle += breakString + breakString + trackInfo.getSongTitle();
       }
       // A non-zero status picks the online text and zero the offline text.
       trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
       {
        trackInfoShoutcast += breakString + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
        trackInfoShoutcast += breakString + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
        trackInfoShoutcast += breakString + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
        trackInfoShoutcast += breakString + getString(R.string.metadata_bitrate, trackInfo.bitrate);
       }
      }
      // Album, artist and year come only from file tags, so stream info leaves those sections
      // hidden.
      trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
      trackInfoDescription = item.description;
      trackInfoScrollY = 0;
      showingTrackInfo = true;
      showDialog(DIALOG_TRACK_INFO);
      isNewStatus(item.uri);
     }
    });
  }
 }

 /**
  * The activity's playlist and the service's playlist can be different objects, so both get the
  * mode; the mode's name is stored so getPlaylistMode returns it on later loads. A toast appears
  * only for non-empty text.
  */
 private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode, String toastText) {
  if (playlist != null)
   playlist.shuffleMode = newShuffleMode;
  final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
  if (servicePlaylist != null)
   servicePlaylist.shuffleMode = newShuffleMode;
  final SharedPreferences prefs = getPrefs();
  if (prefs != null) {
   final SharedPreferences.Editor edit = prefs.edit();
   if (edit != null) {
    edit.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
    edit.commit();
   }
  }
  if (toastText != null && toastText.length() > 0)
   showToast(toastText);
 }

 /**
  * The service takes the mode through its setter and the local playlist through its field; the
  * mode's name is stored under PREF_REPEAT_MODE.
  */
 private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
  if (audioService != null)
   audioService.setRepeatMode(newRepeatMode);
  if (playlist != null)
   playlist.repeatMode = newRepeatMode;
  final SharedPreferences prefs = getPrefs();
  if (prefs != null) {
   final SharedPreferences.Editor edit = prefs.edit();
   if (edit != null) {
    edit.putString(PREF_REPEAT_MODE, newRepeatMode.name());
    edit.commit();
   }
  }
  if (toastText != null && toastText.length() > 0)
   showToast(toastText);
 }

 /**
  * Empty or null text shows nothing; the shared Toast is created on first use and then only
  * retargeted.
  */
 private void showToast(String text) {
  if (text != null && text.length() > 0) {
   if (toast == null)
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   if (toast != null) {
    toast.setText(text);
    toast.show();
   }
  }
 }

 /**
  * A named preferences file, separate from the activity-private getPreferences(0) file that holds
  * the list position.
  */
 private SharedPreferences getPrefs() {
  return getSharedPreferences(PREFS_NAME, 0);
 }

 // The stored mode is used first; without one, the playlist's, then the service's, then sequential.
 private Playlist.ShuffleMode getPlaylistMode() {
  final String storedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
  // Enum.valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode
  // constant.
  Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
  if (mode == null) {
   if (playlist != null)
    mode = playlist.shuffleMode;
   else if (audioService != null)
    mode = audioService.getShuffleMode();
   else
    mode = Playlist.ShuffleMode.SEQUENTIAL;
  }
  return mode;
 }

 /**
  * Both buttons go to the same listener, which tells them apart by the which argument; dismissing
  * by back or outside touch reaches cancelListener instead.
  */
 private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
  new AlertDialog.Builder(this)
   .setMessage(message)
   .setPositiveButton(android.R.string.ok, okListener)
   .setNegativeButton(android.R.string.cancel, okListener)
   .setOnCancelListener(cancelListener)
   .create()
   .show();
 }

 @Override
 public final void onItemClick(int position) {
  // Negative positions such as RecyclerView.NO_POSITION are ignored.
  if (position < 0)
   return;
  playTrack(position);
  getStatusEventName();
  getActivityTitleForAnalytics();
 }

 /**
  * The pause button shows only when the service is playing this very playlist; in every other case
  * the play button shows. For example, playing another station's list gives isPlaying true but
  * haveEventPlaylist false, so play is shown.
  */
 private void updatePlayPauseButtons(boolean isPlaying) {
  final boolean haveEventPlaylist = isPlaying && isPlaylistPlaying();
  if (playButton == null)
   playButton = (ImageButton) findViewById(R.id.play);
  if (playButton != null)
   playButton.setVisibility(haveEventPlaylist ? View.GONE : View.VISIBLE);
  if (pauseButton == null)
   pauseButton = (ImageButton) findViewById(R.id.pause);
  if (pauseButton != null)
   pauseButton.setVisibility(haveEventPlaylist ? View.VISIBLE : View.GONE);
 }

 @Override
 protected boolean isParentReachable() {
  // The string argument is passed through to the shared helper.
  return analyticsHelper.isReachable(this, "material");
 }

 @Override
 protected boolean isToolbarEnabled() { return true; }

 @Override
 protected boolean getHandleCustomWindowColor() { return false; }

 @Override
 protected boolean isDetailActivity() { return false; }

 @Override
 protected void setContentView() { setContentView(R.layout.audio_main); }

 /**
  * Class names of possible parent screens come from a string-array resource.
  */
 @Override
 public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

 private static String getStatusEventName() { return "Radio".toLowerCase() + "_event"; }

 @Override
 protected String getActivityTitleForAnalytics() { return getString(R.string.Radio13980_activity_title); }

 @Override
 protected String getActivityTypeForAnalytics() { return "Radio"; }

 /**
  * First step of setting a sound on API 23 and above: WRITE_SETTINGS is granted only from a system
  * settings screen, so after OK the screen is opened for result and onActivityResult continues
  * with requestRingtonePermission.
  */
 private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
  pendingPermissionType = requestCode;
  pendingPermissionAction = trackIndex;

  DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
   public void onClick(DialogInterface dialog, int which) {
    switch (which) {
    case Dialog.BUTTON_POSITIVE:
     Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
     // The package: URI opens the settings page for this application's package.
     intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
     break;
    case Dialog.BUTTON_NEGATIVE:
    default:
     pendingPermissionType = -1;
     pendingPermissionAction = -1;
     break;
    }
   }
  };
  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
   public void onCancel(DialogInterface dialog) {
    pendingPermissionType = -1;
    pendingPermissionAction = -1;
   }
  };
  showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
 }

 /**
  * Hands one track to SetRingtoneService after checks made in order: external storage mounted,
  * playlist present, index valid and item found, not a live stream, and, for ringtones only, a
  * device with telephony. Each failed check shows its own long toast and stops.
  */
 private void setRingtone(int trackIndex, int ringtoneType) {
  if (isExternalStorageMounted()) {
   if (playlist != null) {
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (item != null) {
     if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
     }
     // hasPhoneService treats a missing TelephonyManager as a phone, so only a device reporting
     // PHONE_TYPE_NONE is refused.
     if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
     }
     // The service gets the item, the playlist folder and the type, and reports back through
     // broadcasts that SetRingtoneReceiver gets.
     Intent intent = new Intent(this, SetRingtoneService.class);
     intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
     intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
     intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
     startService(intent);
     return;
    }
    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    return;
   }
   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   return;
  }
  Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
 }

 /**
  * Maps a RingtoneManager type to its display name for error toasts; any other type throws, and
  * callers here pass only the three types.
  */
 private String getRingtoneTypeName(int ringtoneType) {
  int resId;
  switch (ringtoneType) {
  case RingtoneManager.TYPE_RINGTONE:
   resId = R.string.ringtone;
   break;
  case RingtoneManager.TYPE_NOTIFICATION:
   resId = R.string.notification_sound;
   break;
  case RingtoneManager.TYPE_ALARM:
   resId = R.string.alarm_sound;
   break;
  default:
   throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  return getString(resId);
 }

 /**
  * After the write-settings screen closes, access is tested with canWriteSettings instead of
  * resultCode; with access the stored request goes on to the storage permission step, and without
  * it the request is dropped.
  */
 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  if (requestCode == REQUEST_WRITE_SETTINGS) {
   if (canWriteSettings()) {
    if (pendingPermissionType != -1 && pendingPermissionAction != -1)
     requestRingtonePermission(pendingPermissionType, pendingPermissionAction);
   } else {
    pendingPermissionType = -1;
    pendingPermissionAction = -1;
   }
  }
  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed() {
  super.onBackPressed();
 }

 @Override
 public void onClick(View v) {
  if (v == null)
   return;

  final int id = v.getId();

  if (id == R.id.play) {
   if (audioService != null) {
    // The service is given this playlist before the play request, and the start intent carries the
    // current index, or 0 without a playlist, so playback begins where the list cursor stands.
    audioService.setPlaylist(playlist);
    audioService.playerType = PLAYER_TYPE_STREAM;
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
    intent.putExtra(EXTRA_TRACK_INDEX, playlistIndex);
    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
    // Sent with startService so the play request goes to the service as a command and not through
    // the binding.
    startService(intent);
    getStatusEventName();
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
   // While the service plays this list, it moves to the previous track itself; otherwise only the
   // local cursor moves and the list is redrawn to show it.
   if (isPlaylistPlaying()) {
    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    startService(intent);
   } else if (playlist != null) {
    playlist.previous();
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
     adapter.notifyDataSetChanged();
   } else {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
  } else if (id == R.id.next) {
   if (isPlaylistPlaying()) {
    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    startService(intent);
   } else if (playlist != null) {
    playlist.next(Playlist.AdvanceMode.MANUAL);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
     adapter.notifyDataSetChanged();
   } else {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
  } else if (id == R.id.indicator_shuffle) {
   // Toggle the shuffle mode.
   if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
   else
    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
  } else if (id == R.id.indicator_repeat) {
   // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode counts as OFF,
   // so the first tap selects ONE_TRACK.
   switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

 @Override
 public void onCreateItemContextMenu(ContextMenu menu, int position) {
  if (playlist != null && playlist.isValidIndex(position)) {
   AudioItem item = playlist.getItem(position);
   if (item != null) {
    menu.setHeaderTitle(item.title);
    menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
   } else
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   // The ringtone entry also needs telephony, matching the check in setRingtone.
   if (showRingtoneOption && hasPhoneService())
    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
   if (showNotificationOption)
    menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
   if (showAlarmOption)
    menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
   if (showShareOption)
    menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
  }
 }

 @Override
 public boolean onContextItemSelected(MenuItem menuItem) {
  // An item id of -1 carries no track position, so it goes straight to the superclass.
  final int itemId = menuItem.getItemId();
  if (itemId == -1)
   return super.onContextItemSelected(menuItem);

  final int groupId = menuItem.getGroupId();
  // The lookup itself starts in onPrepareDialog of the progress dialog; here only the item is
  // recorded and the dialog shown.
  if (groupId == MENU_GROUP_TRACK_INFO) {
   if (playlist != null) {
    AudioItem item = playlist.getItem(itemId);
    if (item != null) {
     pendingTrackInfoItem = item;
     showDialog(DIALOG_TRACK_INFO_PROGRESS);
    }
   }
   return true;
  }

  switch (groupId) {
  case MENU_GROUP_RINGTONE:
   // Each sound type first needs settings write access and then storage permission; the literal 1,
   // 2 or 3 is the request code that later picks the ringtone type.
   if (showRingtoneOption) {
    if (canWriteSettings())
     requestRingtonePermission(1, itemId);
    else
     requestWriteSettingsPermission(1, itemId);
   }
   break;
  case MENU_GROUP_NOTIFICATION:
   if (showNotificationOption) {
    if (canWriteSettings())
     requestRingtonePermission(2, itemId);
    else
     requestWriteSettingsPermission(2, itemId);
   }
   break;
  case MENU_GROUP_ALARM:
   if (showAlarmOption) {
    if (canWriteSettings())
     requestRingtonePermission(3, itemId);
    else
     requestWriteSettingsPermission(3, itemId);
   }
   break;
  case MENU_GROUP_SHARE:
   if (showShareOption) {
    Intent intent = null;
    if (playlist != null) {
     AudioItem item = playlist.getItem(itemId);
     if (item != null) {
      String trackDescription = getListeningToText(item);
      // Falls back to the station name when the built text is empty.
      if (trackDescription.length() == 0)
       trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultIconColor));
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
     } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
     }
    } else {
     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    if (intent != null)
     startActivity(intent);
   }
   break;
  // Downloads a track and has the cache service fire a play PendingIntent when it is done. The
  // play intent also carries a PendingIntent to reload this playlist, so the service can rebuild
  // the list on its own.
  case MENU_GROUP_DOWNLOAD_AND_PLAY:
   if (playlist != null) {
    AudioItem item = playlist.getItem(itemId);
    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
     // Each PendingIntent gets its own request code from RequestCodes.next(), which keeps the play
     // and load intents from matching and replacing one another.
     int requestCode = RequestCodes.next();
     Playlist currentPlaylist = playlist;
     String title = item.title;
     Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
     playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
     playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
     if (currentPlaylist != null)
      playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
     playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio13980_PlaylistManager.getPrefix());
     if (title != null && !title.isEmpty())
      playIntent.putExtra(EXTRA_TITLE, title);
     Intent loadIntent = Radio13980_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
     playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
     if (playPendingIntent != null) {
      // A bound cache service is called directly; otherwise the same download with autoplay is
      // sent to AudioCacheService as an intent.
      if (audioCacheService != null) {
       audioCacheService.download(item.uri, false, true, playPendingIntent);
      } else {
       Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
       downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
       downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
       downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
       startService(downloadIntent);
      }
      getStatusEventName();
      getActivityTitleForAnalytics();
     } else {
      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
     }
    }
   }
   break;
  case MENU_GROUP_DOWNLOAD:
   if (playlist != null) {
    AudioItem item = playlist.getItem(itemId);
    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
     // Downloads without autoplay, by intent when the cache service is not bound and by direct
     // call when it is.
     if (audioCacheService == null) {
      Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
      downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
      downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
      startService(downloadIntent);
     } else {
      audioCacheService.startDownload(item.uri);
     }
    }
   }
   break;
  case MENU_GROUP_PIN_TOGGLE:
   // Acts only while the cache service is bound; it cancels the download for the track's uri.
   if (playlist != null && audioCacheService != null) {
    AudioItem item = playlist.getItem(itemId);
    if (item != null)
     audioCacheService.cancelDownload(item.uri);
   }
   break;
  case MENU_GROUP_PLAY:
  case MENU_GROUP_RESUME:
   playTrack(itemId);
   getStatusEventName();
   getActivityTitleForAnalytics();
   break;
  case MENU_GROUP_PAUSE:
   // Pause and stop are sent only when the service plays this playlist and the chosen row is its
   // current track.
   if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    audioService.playerType = PLAYER_TYPE_STREAM;
    audioService.setAutoPlay(false);
    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
   }
   break;
  case MENU_GROUP_STOP:
   if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    audioService.playerType = PLAYER_TYPE_STREAM;
    audioService.setAutoPlay(false);
    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
   }
   break;
  case MENU_GROUP_REMOVE_FROM_CACHE:
   // Without a bound cache service, a track that is not current is left unchanged and the list is
   // not redrawn.
   if (audioService != null && playlist != null) {
    boolean changed = false;
    // Removing the current track takes the player back to its start before its cache progress is reset.
    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
     audioService.playerType = PLAYER_TYPE_STREAM;
     audioService.setAutoPlay(false);
     audioService.resetPosition();
     if (audioCacheService != null)
      audioCacheService.setProgress(playlist.getUri(itemId), 0);
     changed = true;
    } else if (audioCacheService != null) {
     audioCacheService.setProgress(playlist.getUri(itemId), 0);
     changed = true;
    }
    if (changed) {
     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter != null)
      adapter.notifyDataSetChanged();
    }
   }
   break;
  case MENU_GROUP_DELETE_CACHE:
   if (playlist != null) {
    AudioItem item = playlist.getItem(itemId);
    if (item != null) {
     if (audioCacheService == null) {
      // Deletes the track's cached file, through the intent path when the service is not bound.
      Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
      deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
      startService(deleteIntent);
     } else {
      audioCacheService.deleteCache(item.uri);
     }
    }
   }
   break;
  default:
   return super.onContextItemSelected(menuItem);
  }
  return true;
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  final MenuInflater inflater = getMenuInflater();

  inflater.inflate(R.menu.radio_list_options_menu, menu);
  if (showShareAction) {
   final MenuItem item = menu.findItem(R.id.share);
   if (item != null) {
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    if (item != null) {
     item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
     item.setIcon(R.drawable.ic_share_black_24dp);
    }
   }
  } else {
   menu.removeItem(R.id.share);
  }

  if (needRefreshAction) {
   refreshMenuItem = menu.findItem(R.id.refresh);
   if (progressRunning) {
    showRefreshAction();
   }
  } else {
   refreshMenuItem = null;
   menu.removeItem(R.id.refresh);
  }

  // Delegates to a MivorioActivity overload with the inflater and a false flag.
  return super.onCreateOptionsMenu(inflater, menu, false);
 }

 /**
  * Items that set handled stop here; the shuffle entries leave it false and so also reach the
  * superclass.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  boolean handled = false;

  switch (item.getItemId()) {
  case R.id.goto_current_track:
   Toast.makeText(Radio13980.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   handled = true;
   break;
  case R.id.refresh:
   // The scroll position is saved before the list is replaced by the new expansion.
   saveListPosition();
   expandPlaylist();
   getStatusEventName();
   getActivityTitleForAnalytics();
   handled = true;
   break;
  // Prefers the service's now-playing text unless it is the no_track placeholder text, adds the
  // uri for remote tracks, and otherwise describes the local current item; if all are empty, the
  // station name is used.
  case R.id.share: {
   String trackDescription = "";
   boolean serviceRunning = audioService != null;
   if (serviceRunning && audioService.hasTrack()) {
    String trackTitle = audioService.getNowPlayingText();
    if (trackTitle != null && trackTitle.length() > 0  && !trackTitle.equals(getString(R.string.no_track)))
     trackDescription = getString(R.string.listening_to, trackTitle);
    AudioItem nowPlaying = audioService.getCurrentItem();
    if (nowPlaying != null && nowPlaying.isRemote()) {
     if (trackDescription.length() > 0)
      trackDescription += " ";
     trackDescription += nowPlaying.uri;
    }
   } else if (playlist != null && playlist.getCurrentIndex() != -1) {
    trackDescription = getListeningToText(playlist.getCurrentItem());
   }
   if (trackDescription.length() == 0)
    trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultIconColor));

   Intent intent = new Intent(Intent.ACTION_SEND);
   intent.setType("text/plain");
   intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
   startActivity(intent);
   handled = true;
  }
   break;
  case R.id.shuffle_mode_on:
   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
   break;
  case R.id.shuffle_mode_off:
   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
  case R.id.stop:
   if (audioService != null) {
    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    startService(intent);
   }
   handled = true;
   break;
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
 public void onDelayedAdLoad() {
  // After the base class's delayed load, the content ad goes into contentAdLayout.
  super.onDelayedAdLoad();
  AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 }

 @Override
 public void onPause() {
  super.onPause();
  // Saved here because onPause is the last callback the platform guarantees before the process may
  // be killed.
  saveListPosition();
  retainingInstance = false;
 }

 @Override
 public void onResume() {
  super.onResume();
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
  // Marks that the activity is being recreated for a configuration change.
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
 }

 @Override
 protected void onRestart() {
  super.onRestart();
  if (playlistExpandable) {
   AdManager.refresh();
   PlaylistStatus status = Radio13980_PlaylistManager.readStatus(this);
   if (status == PlaylistStatus.EXPANDED) {
    expandPlaylist();
    return;
   }
   if (status == PlaylistStatus.SAVED)
    loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
  }
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  switch (requestCode) {
  case 1:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
   break;
  case 2:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
   break;
  case 3:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
   break;
  default:
   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   break;
  }
  pendingPermissionType = -1;
  pendingPermissionAction = -1;
 }

 /**
  * False for a null URL or for the URL that last failed; for example, after a failure on URL u,
  * isNewStatus(u) is false until lastBadHtml changes.
  */
 private boolean isNewStatus(String newStatus) {
  return newStatus != null && !newStatus.equals(lastBadHtml);
 }

 @Override
 public void onSaveInstanceState(Bundle savedInstanceState) {
  super.onSaveInstanceState(savedInstanceState);

  if (pendingTrackInfoItem != null)
   savedInstanceState.putParcelable(SAVED_STATE_TRACK_INFO_ITEM, pendingTrackInfoItem);

  savedInstanceState.putString(SAVED_STATE_BAD_HTML, lastBadHtml);
  savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
  if (showingTrackInfo && trackInfoView != null) {
   View scrollView = trackInfoView.findViewById(R.id.scrollview);
   if (scrollView != null) {
    trackInfoScrollY = scrollView.getScrollY();
    savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
   }
  }

  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
  savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

  savedInstanceState.putBoolean(SAVED_STATE_PROGRESS_RUNNING, progressRunning);
  savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
  savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
  savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
 }

 @Override
 public void onStart() {
  super.onStart();

  final Intent intent;

  playlistMode = PodcastPreferences.getPlayerType(this);

  // The playback service is bound only when neither bound nor binding, so repeated starts do not
  // stack connections.
  if (!serviceBound && !serviceBinding) {
   serviceBinding = true;
   intent = new Intent(ACTION_AUDIO_START, null, Radio13980.this, AudioService.class);
   intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
   bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
  }
  // The cache service is bound on every start and unbound in onStop only once its connection has
  // reported.
  bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

  // Receivers are created and registered only when null. onStop unregisters and nulls them (the
  // playlist receiver only once a playlist is set), so each receiver is registered once.
  if (audioServiceReceiver == null) {
   IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
   intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
   intentFilter.addAction(BROADCAST_POSITION_CHANGED);
   intentFilter.addAction(BROADCAST_TRACK_CHANGED);
   intentFilter.addAction(BROADCAST_ERROR);

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
   audioServiceReceiver = new Radio13980.AudioServiceReceiver();
   // Registration uses broadcastManager, which onCreate must set before the first onStart.
   if (audioServiceReceiver != null)
    broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
  }

  if (setRingtoneReceiver == null) {
   IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
   intentFilter.addAction(BROADCAST_RINGTONE_ERROR);

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
   setRingtoneReceiver = new Radio13980.SetRingtoneReceiver();
   if (setRingtoneReceiver != null)
    broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
  }

  if (playlistManagerReceiver == null) {
   IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
   intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
   intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
   intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
   intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistManagerReceiver = new Radio13980.PlaylistManagerReceiver();
   if (playlistManagerReceiver != null)
    broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
  }

  // Brings the controls up to date with what the service knew before binding completes.
  updateNowPlayingUi();
 }

 @Override
 public void onStop() {
  super.onStop();

  // Skip the save while the playlist is still loading or the manager is already saving or
  // expanding; expansions are started with save-after-expanding set.
  if (playlistExpandable && playlist != null) {
   if (!Radio13980_PlaylistManager.isSavingOrExpanding(this))
    savePlaylist();
  }

  // The reconciliation task is cancelled so it stops between tracks and its result does not redraw
  // a stopped screen.
  if (cacheSyncTask != null) {
   cacheSyncTask.cancel(true);
   cacheSyncTask = null;
  }

  // Unbinding the playback service also clears serviceBinding so the next onStart can bind again.
  if (serviceBound) {
   unbindService(audioServiceConnection);
   serviceBound = false;
   serviceBinding = false;
  }
  if (audioCacheBound) {
   unbindService(audioCacheConnection);
   audioCacheBound = false;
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

  // Dropped views are looked up again on next use.
  trackTitleView = null;
  seekBar = null;

  // Collapses the refresh view and clears progressRunning; a running expansion reports later
  // through the receiver.
  hideRefreshAction();
 }

 @Override
 public void onDestroy() {
  if (trackInfoTask != null) {
   trackInfoTask.cancel(true);
   trackInfoTask = null;
  }
  pendingTrackInfoItem = null;

  audioService = null;

  titleFlasher.stop();
  if (playlistManagerReceiver != null) {
   broadcastManager.unregisterReceiver(playlistManagerReceiver);
   playlistManagerReceiver = null;
  }
  super.onDestroy();
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  // Needed before onStart registers receivers through it.
  broadcastManager = LocalBroadcastManager.getInstance(this);

  setToolbarTitle(R.string.Radio13980_activity_title);

  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

  if (stub != null) {
   stub.setLayoutResource(R.layout.radio_controls);
   // With View.NO_ID the inflated control layout keeps its own ids, so findViewById can find the
   // buttons below.
   stub.setInflatedId(View.NO_ID);
   View inflated = stub.inflate();
   if (inflated == null)
    stub.setVisibility(View.GONE);
  }

  if (playButton == null)
   playButton = (ImageButton) findViewById(R.id.play);
  if (playButton != null)
   playButton.setOnClickListener(this);

  if (pauseButton == null)
   pauseButton = (ImageButton) findViewById(R.id.pause);
  if (pauseButton != null)
   pauseButton.setOnClickListener(this);

  if (stopButton == null)
   stopButton = (ImageButton) findViewById(R.id.stop);
  if (stopButton != null)
   stopButton.setOnClickListener(this);

  // The recycler view is used without a null check here and in refreshAdapter's callers, so the
  // layout must contain R.id.recycler.
  recyclerView = (RecyclerView) findViewById(R.id.recycler);

  recyclerView.setHasFixedSize(true);

  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);

  if (defaultIconColor == -1)
   defaultIconColor = StationNames.getDefaultIndex(this);

  boolean wasShowingTrackInfo = false;
  // wasShowingTrackInfo is also set when a lookup was running, so the dialog flow can resume and
  // the load below skips the one-day limit.
  if (savedInstanceState != null) {
   showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
   wasShowingTrackInfo = showingTrackInfo;
   lastBadHtml = savedInstanceState.getString(SAVED_STATE_BAD_HTML);
   pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_TRACK_INFO_ITEM);
   if (pendingTrackInfoItem != null)
    wasShowingTrackInfo = true;
   trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
   trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
   trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
   trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
   trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
   trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
   trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
   statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
   // The restored status text is written straight to the title view so it does not wait for a
   // service broadcast.
   if (statusText != null) setTrackTitle(statusText);

   progressRunning = savedInstanceState.getBoolean(SAVED_STATE_PROGRESS_RUNNING);
   needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
   playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
  }

  Intent intent = getIntent();
  if (intent != null) {
   autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
   intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
  }

  refreshPending = false;

  // Only when the manager is not already loading or expanding is a new load or build started;
  // otherwise a second request could overwrite the result of the first.
  if (!Radio13980_PlaylistManager.isLoadingOrExpanding(this)) {
   playlistExpandable = Playlist.isExpandable(this, R.array.Radio13980_track_types, R.array.Radio13980_track_files);
   if (playlistExpandable) {
    needRefreshAction = true;
    // An expandable list is loaded from the saved file, with 0 passed instead of the one-day limit
    // when the track info dialog was showing.
    loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
   } else {
    // A fixed list is built now from the track resource arrays with automatic expansion, the
    // stored shuffle mode, repeat off and the class name as id, and then bound to the list.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.assetPath = PLAYLIST_PATH;
    Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio13980_track_files, R.array.Radio13980_track_titles, R.array.Radio13980_track_descriptions, R.array.Radio13980_track_types);
    withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
    withTracks.shuffleMode = getPlaylistMode();
    withTracks.repeatMode = Playlist.RepeatMode.OFF;
    withTracks.id = this.getClass().getName();
    playlist = withTracks.build();
    refreshAdapter();
   }
  } else {
   // While the manager is busy, a restored activity keeps its saved flags; only a fresh start
   // recomputes them. The result arrives later through PlaylistManagerReceiver.
   if (savedInstanceState == null) {
    playlistExpandable = Playlist.isExpandable(this, R.array.Radio13980_track_types, R.array.Radio13980_track_files);
    needRefreshAction = playlistExpandable;
   }

   if (Radio13980_PlaylistManager.isExpanding(this)) {
    showRefreshAction();
   }
  }

  // Hardware volume keys adjust the music stream while this screen is in front.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

  AdManager.loadContentAd(this, adLayout);

  WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

  Display display = window.getDefaultDisplay();

  if (display != null)
   lastRotation = display.getRotation();

  // -1 asks applyToolbarColors to take the color from the toolbar theme.
  applyToolbarColors(-1);
 }

 @Override
 protected Dialog onCreateDialog(int id) {
  Dialog dialog;
  switch (id) {
  case DIALOG_TRACK_INFO:
   // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
   // offset.
   trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
   dialog = new AlertDialog.Builder(this)
    .setTitle(R.string.track_info_dialog_title)
    .setView(trackInfoView)
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface di, int which) {
       // Clearing the flag stops a recreated activity from reopening the dialog.
       showingTrackInfo = false;
      }
     })
    .setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface di) {
       showingTrackInfo = false;
      }
     })
    .create();
   break;
  case DIALOG_TRACK_INFO_PROGRESS: {
   ProgressDialog progressDialog = new ProgressDialog(this);
   dialog = progressDialog;
   progressDialog.setMessage(getString(R.string.getting_track_info));
   progressDialog.setIndeterminate(true);
   // Canceling the progress dialog stops the running lookup and removes the dialog so the next
   // showDialog creates it fresh; with no task running, nothing happens.
   progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    public void onCancel(DialogInterface di) {
     if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

 @Override
 protected void onPrepareDialog(int id, Dialog dialog) {
  super.onPrepareDialog(id, dialog);
  if (id == DIALOG_TRACK_INFO) {
   // The title always shows, with a fallback text; every other section shows its heading, divider
   // and text only when its field is non-empty and is removed from layout otherwise.
   if (showingTrackInfo && trackInfoView != null) {
    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (titleText != null)
     titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
     if (artistHeading != null)
      artistHeading.setVisibility(View.VISIBLE);
     if (artistLine != null)
      artistLine.setVisibility(View.VISIBLE);
     if (artistText != null) {
      artistText.setText(trackInfoArtist);
      artistText.setVisibility(View.VISIBLE);
     }
    } else {
     if (artistHeading != null)
      artistHeading.setVisibility(View.GONE);
     if (artistLine != null)
      artistLine.setVisibility(View.GONE);
     if (artistText != null)
      artistText.setVisibility(View.GONE);
    }

    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
     if (albumHeading != null)
      albumHeading.setVisibility(View.VISIBLE);
     if (albumLine != null)
      albumLine.setVisibility(View.VISIBLE);
     if (albumText != null) {
      albumText.setText(trackInfoAlbum);
      albumText.setVisibility(View.VISIBLE);
     }
    } else {
     if (albumHeading != null)
      albumHeading.setVisibility(View.GONE);
     if (albumLine != null)
      albumLine.setVisibility(View.GONE);
     if (albumText != null)
      albumText.setVisibility(View.GONE);
    }

    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
     if (yearHeading != null)
      yearHeading.setVisibility(View.VISIBLE);
     if (yearLine != null)
      yearLine.setVisibility(View.VISIBLE);
     if (yearText != null) {
      yearText.setText(trackInfoYear);
      yearText.setVisibility(View.VISIBLE);
     }
    } else {
     if (yearHeading != null)
      yearHeading.setVisibility(View.GONE);
     if (yearLine != null)
      yearLine.setVisibility(View.GONE);
     if (yearText != null)
      yearText.setVisibility(View.GONE);
    }

    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
     if (shoutcastHeading != null)
      shoutcastHeading.setVisibility(View.VISIBLE);
     if (shoutcastLine != null)
      shoutcastLine.setVisibility(View.VISIBLE);
     if (shoutcastText != null) {
      shoutcastText.setText(trackInfoShoutcast);
      shoutcastText.setVisibility(View.VISIBLE);
     }
    } else {
     if (shoutcastHeading != null)
      shoutcastHeading.setVisibility(View.GONE);
     if (shoutcastLine != null)
      shoutcastLine.setVisibility(View.GONE);
     if (shoutcastText != null)
      shoutcastText.setVisibility(View.GONE);
    }

    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
     if (descriptionHeading != null)
      descriptionHeading.setVisibility(View.VISIBLE);
     if (descriptionLine != null)
      descriptionLine.setVisibility(View.VISIBLE);
     if (descriptionText != null) {
      descriptionText.setText(trackInfoDescription);
      descriptionText.setVisibility(View.VISIBLE);
      final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
       // Restore the scroll position once the dialog has been laid out.
       scrollView.post(new Runnable() {
        public final void run() {
         scrollView.scrollTo(0, trackInfoScrollY);
        }
       });
      }
      // The early return is reached only after the description has been shown and the scroll
      // restore scheduled.
      return;
     }
    } else {
     if (descriptionHeading != null)
      descriptionHeading.setVisibility(View.GONE);
     if (descriptionLine != null)
      descriptionLine.setVisibility(View.GONE);
     if (descriptionText != null)
      descriptionText.setVisibility(View.GONE);
    }
    return;
   }
  } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
   // Stream items query the stream status unless their URL last failed; asset items read tags from
   // the packaged file; any other item is looked up remotely by uri.
   final AudioItem item = pendingTrackInfoItem;
   if (item != null) {
    // A failing lookup's onError records the URL so isNewStatus prevents repeated queries for it.
    if (item.type.isLiveStream()) {
     if (isNewStatus(item.uri)) {
      pendingTrackInfoItem = item;
      StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
       @Override
       public void onResult(TrackInfo2 trackInfo) {
        showTrackInfo(item, trackInfo);
       }

       @Override
       public void onError(String url, int errorCode) {
        lastBadHtml = url;
       }
      });
      trackInfoTask = shoutcastTask;
      shoutcastTask.execute(new String[]{item.uri});
      return;
     }
     // A URL that failed last time skips the query and shows only the title and description.
     showTrackInfo(item, TrackInfo2.empty());
     return;
    }
    pendingTrackInfoItem = item;
    // Shared by the asset and remote lookups: it clears the lookup state and posts the dialog
    // switch to handler, since the callback thread is not assumed to be the UI thread.
    TrackInfoCallback listener = new TrackInfoCallback() {
     @Override
     public void onTrackInfo(final TrackInfo info) {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
       handler.post(new Runnable() {
        public final void run() {
         removeDialog(DIALOG_TRACK_INFO_PROGRESS);
         // Tag values win over the playlist title when present; without info, album, artist and
         // year are empty and their sections stay hidden.
         trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
         trackInfoAlbum = info != null ? info.album : "";
         trackInfoArtist = info != null ? info.artist : "";
         trackInfoYear = info != null ? info.year : "";
         trackInfoShoutcast = "";
         trackInfoDescription = item.description;
         trackInfoScrollY = 0;
         showingTrackInfo = true;
         showDialog(DIALOG_TRACK_INFO);
        }
       });
      }
     }
    };
    if (item.isAsset()) {
     AssetInfoTask assetTask = new AssetInfoTask(listener);
     trackInfoTask = assetTask;
     try {
      String fileName = item.uri;
      String folder = playlist != null ? playlist.folder : null;
      // With folder "f" and uri "a.mp3" the asset path is "f/a.mp3"; a null or empty folder leaves
      // just "a.mp3".
      String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
      // AssetManager.openFd throws an IOException, for example for a missing or compressed asset,
      // which falls through to showing the plain title and description.
      assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
      return;
     } catch (IOException e) {
      e.printStackTrace();
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
       handler.post(new Runnable() {
        public final void run() {
         removeDialog(DIALOG_TRACK_INFO_PROGRESS);
         trackInfoTitle = item.title;
         trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = "";
         trackInfoDescription = item.description;
         trackInfoScrollY = 0;
         showingTrackInfo = true;
         showDialog(DIALOG_TRACK_INFO);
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
   // No pending item means nothing to look up, so the progress dialog is removed on the next pass
   // of the loop.
   if (handler != null) {
    handler.post(new Runnable() {
     public final void run() {
      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
     }
    });
   }
  }
 }

 private void setTrackTitle(String newTitle) {
  // statusText is stored even when the view is missing, so the text is still saved and restored.
  statusText = newTitle;
  if (trackTitleView == null)
   trackTitleView = (TextView) findViewById(R.id.track_title);
  if (trackTitleView != null)
   trackTitleView.setText(newTitle);
 }

 /**
  * Acts only while the service plays this playlist. The title is taken from the service only when
  * trackTitleView is null, which holds after onStop and playTrack null it.
  */
 private void updateNowPlayingUi() {
  if (audioService != null && isPlaylistPlaying()) {
   if (audioService.hasTrack()) {
    if (trackTitleView == null) {
     setTrackTitle(audioService.getNowPlayingText());
    }
    int position = audioService.getPosition();
    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

    // Starts the one-second position polling while playback runs.
    if (audioService.isPlaying() && currentTimeView != null)
     currentTimeView.postDelayed(progressUpdater, 1000);
   } else {
    setCurrentTimeText("0:00");
   }
   updatePlayPauseButtons(audioService.isPlaying());
  }
 }

 private void setCurrentTimeText(String text) {
  if (currentTimeView == null)
   currentTimeView = (TextView) findViewById(R.id.time_current);
  if (currentTimeView != null)
   currentTimeView.setText(text);
 }

 private boolean isPlaylistPlaying() {
  // True only if a service and a playlist exist and the playlist reports the service's list as the
  // same one.
  return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
 }

 private boolean canWriteSettings() {
  // Before API 23 writing system settings needs no runtime grant, so access is reported as given.
  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
 }

 private boolean hasPhoneService() {
  TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 }

 private static boolean isExternalStorageMounted() {
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 }

 // Shows the refresh progress now, or remembers to show it once the menu item exists.
 private void showRefreshAction() {
  boolean startWhenReady;
  if (refreshMenuItem != null) {
   MenuItemCompat.expandActionView(refreshMenuItem);
   startWhenReady = false;
  } else {
   startWhenReady = true;
  }
  progressRunning = startWhenReady;
 }

 /**
  * Also clears the deferred flag, so a menu built later does not show progress.
  */
 private void hideRefreshAction() {
  if (refreshMenuItem != null)
   MenuItemCompat.collapseActionView(refreshMenuItem);
  progressRunning = false;
 }

 /**
  * Binds the current playlist to the list, restores the scroll position, then handles autoplay or
  * a pending refresh in the same way as the service connection.
  */
 private void refreshAdapter() {
  if (recyclerView == null)
   return;
  if (recyclerView.getAdapter() == null) {
   recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13980));
  } else {
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (adapter != null)
    adapter.setPlaylist(playlist);
  }
  restoreListPosition();
  // Pending work is cleared only when both playlist and service exist; before the service binds,
  // its connection callback handles the same request.
  if (playlist != null && audioService != null) {
   if (autoPlayTrack >= 0) {
    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    // The same rule as in onServiceConnected: start only when stopped, or paused on another list.
    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
     playTrack(autoPlayTrack);
    autoPlayTrack = -1;
   } else {
    if (!refreshPending)
     return;
    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
     playTrack(0);
   }
   refreshPending = false;
  }
 }

 private void restoreListPosition() {
  // The activity-private preferences default to index 0, the top of the list, when nothing was
  // saved.
  SharedPreferences prefs = getPreferences(0);
  if (prefs != null) {
   int listIndex = prefs.getInt("listIndex", 0);
   if (layoutManager != null)
    layoutManager.scrollToPosition(listIndex);
  }
 }

 private void saveListPosition() {
  if (layoutManager != null) {
   // -1 means no row is fully visible, which is stored as 0.
   int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
   if (firstVisible == -1)
    firstVisible = 0;
   SharedPreferences prefs = getPreferences(0);
   if (prefs != null) {
    SharedPreferences.Editor edit = prefs.edit();
    if (edit != null) {
     edit.putInt("listIndex", firstVisible);
     if (playlist != null) {
      edit.putString("playerState", playlist.playbackState.name());
      edit.putInt("currentTrack", playlist.getCurrentIndex());
     }
     edit.commit();
    }
   }
  }
 }

 private void savePlaylist() {
  // The playlist object is handed over through a static setter on the manager before the save
  // request starts, so the request carries only the file name.
  Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio13980_PlaylistManager.class);
  intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
  Radio13980_PlaylistManager.setCurrentPlaylist(playlist);
  startService(intent);
 }

 // Carries the service's current track and state over to a newly loaded copy of this playlist.
 private void syncServicePlaylist(Playlist newPlaylist) {
  if (audioService != null && newPlaylist != null) {
   Playlist servicePlaylist = audioService.getPlaylist();
   if (servicePlaylist != null) {
    Playlist.prepare();
    // When the service's list is not the new list object itself, the new list must be the same
    // playlist. Otherwise this returns before the service's list is touched.
    if (servicePlaylist != newPlaylist) {
     // The state copy below still runs when both references are the same object.
     if (!servicePlaylist.isSamePlaylist(newPlaylist))
      return;
     // The service's index is kept when it points at the service's current item; otherwise the
     // current item is found in the new list by equality and then by uri. For example, if the
     // current item moved from row 2 to row 5, index becomes 5; if it is gone, -1 leaves the new
     // list's index unchanged.
     int index = servicePlaylist.getCurrentIndex();
     if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null) {
       index = newPlaylist.indexOf(currentItem);
       if (index == -1)
        index = newPlaylist.indexOfUri(currentItem.uri);
      } else {
       index = -1;
      }
     }
     if (newPlaylist.isValidIndex(index))
      newPlaylist.setCurrentIndex(index);
    }
    newPlaylist.playbackState = audioService.getState();
   }
   // Reached after the sync or when the service had no list; the early return above skips this
   // handover.
   audioService.setPlaylist(newPlaylist);
   audioService.playerType = PLAYER_TYPE_STREAM;
  }
 }

 /**
  * Reconciles each playlist track's cache entry with the files on disk and with the playback
  * state; it reads activity fields from a background thread and returns whether anything changed
  * so the list is redrawn.
  */
 final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
  Radio13980 activity;

  @Override
  protected final Boolean doInBackground(Void... params) {
   boolean haveChanges = false;
   // Both a playlist and a bound cache service are needed; without them no entry is checked and
   // false is returned.
   if (activity.playlist != null && activity.audioCacheService != null) {
    boolean isCachingAllowed = CachePrefs.isCacheEnabled();
    boolean isDownloadingAllowed = CachePrefs.isAutoDownloadEnabled();
    if (activity.audioService != null) {
     // Entries are compared with the service's current item only when the service holds this
     // playlist.
     boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
     AudioItem currentTrack = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
     int trackCount = activity.playlist.size();
     // Cancellation is checked before each track, so onStop's cancel ends the loop between tracks.
     for (int i = 0; i < trackCount && !isCancelled(); i++) {
      AudioItem item = activity.playlist.getItem(i);
      if (item != null) {
       String uri = item.uri;
       boolean isCurrentTrack = item.isSameAs(currentTrack);
       if (activity.audioCacheService.hasItem(uri)) {
        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
        // A complete entry stays complete only if caching is allowed and its file exists under a
        // non-empty name.
        if (cacheItem.complete) { // item is complete
         boolean isDownloaded = isCachingAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
         if (!isDownloaded) {
          activity.audioCacheService.setComplete(uri, false);
          haveChanges = true;
         }
        } else { // item is not complete
         // An incomplete DOWNLOADED entry always counts as a change: it is complete when its file is
         // there and reset to NONE when it is not.
         if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
          haveChanges = true;
          boolean isDownloaded = isCachingAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
          if (isDownloaded)
           activity.audioCacheService.setComplete(uri, true);
          else
           activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
         }
        }
        CacheItem.CacheState cacheState = cacheItem.state;
        // Queued entries start downloading only when auto-download is on and the track is
        // downloadable and not a live stream.
        if (isDownloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
         if (item.isDownloadable() && !item.type.isLiveStream()) {
          activity.audioCacheService.startDownload(item.uri);
         }
        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
         boolean isCurrentlyPlaying = isPlaylistCurrent && isCurrentTrack;
         if (!isCurrentlyPlaying) {
          activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
          haveChanges = true;
         }
        }
       }
       // The current track's mark is rewritten on every run from the live service state, so
       // haveChanges becomes true even when the mark had not changed.
       if (isPlaylistCurrent && isCurrentTrack) {
        if (activity.audioService.isPlaying()) {
         activity.audioCacheService.setState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
         haveChanges = true;
        } else if (activity.audioService.isPaused()) {
         activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
         haveChanges = true;
        }
       }
      }
     }
    } else { // if (activity.audioService == null)
     // Without the service only completion and download marks are reconciled; queue and playback marks
     // stay as they are.
     int trackCount = activity.playlist.size();
     for (int i = 0; i < trackCount && !isCancelled(); i++) {
      AudioItem item = activity.playlist.getItem(i);
      if (item != null) {
       String uri = item.uri;
       if (activity.audioCacheService.hasItem(uri)) {
        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
        if (cacheItem.complete) { // item is complete
         boolean isDownloaded = isCachingAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
         if (!isDownloaded) {
          activity.audioCacheService.setComplete(uri, false);
          haveChanges = true;
         }
        } else { // item is not complete
         if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
          haveChanges = true;
          boolean isDownloaded = isCachingAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
          if (isDownloaded)
           activity.audioCacheService.setComplete(uri, true);
          else
           activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
         }
        }
       }
      }
     }
    }
   } else if (activity.playlist != null) {
    AudioCacheService service = activity.audioCacheService;
   }
   return haveChanges;
  }

  @Override
  protected final void onPostExecute(Boolean result) {
   if (!isCancelled() && result && activity.recyclerView != null) {
    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
    if (listAdapter != null) {
     listAdapter.notifyDataSetChanged();
    }
   }
  }

  @Override
  protected final void onCancelled() {
  }
 }

 /**
  * Ignores every broadcast it gets; onStart does not register it.
  */
 public class AudioCacheServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
 }

 /**
  * Updates title, time, seek bar and buttons from playback broadcasts, but only while the service
  * is playing this activity's playlist.
  */
 public class AudioServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   if (!isPlaylistPlaying())
    return;

   if (BROADCAST_STATE_CHANGED.equals(action)) {
    String stateName = intent.getStringExtra(EXTRA_STATE);
    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
    // Enum.valueOf throws if the state extra is missing or names no PlaybackState.
    switch (AudioService.PlaybackState.valueOf(stateName)) {
    // Preparing already shows the pause button and resets the position so the old track's time is
    // not shown.
    case Preparing:
     if (audioService != null)
      setTrackTitle(audioService.getNowPlayingText());
     updatePlayPauseButtons(true);
     if (titleFlasher != null && currentTimeView != null) {
      titleFlasher.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     if (seekBar != null)
      seekBar.setProgress(0);
     setCurrentTimeText("0:00");
     break;
    case Playing:
     updateNowPlayingUi();
     updatePlayPauseButtons(true);
     if (titleFlasher != null && currentTimeView != null) {
      titleFlasher.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     break;
    // A pause starts blinking the time; Preparing, Playing and Stopped each stop it and leave the
    // view visible.
    case Paused:
     updatePlayPauseButtons(false);
     if (titleFlasher != null) {
      titleFlasher.start();
     }

     break;
    case Stopped:
     if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
     if (seekBar != null)
      seekBar.setProgress(0);
     setCurrentTimeText("0:00");
     updatePlayPauseButtons(false);
     if (titleFlasher != null && currentTimeView != null) {
      titleFlasher.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     // The title is cleared on stop unless it already shows the no_track text.
     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
      setTrackTitle("");
     break;
    default:
     break;
    }
    // Every state change redraws the list so the rows can reflect the new playback state.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
     adapter.notifyDataSetChanged();
    return;
   }
   if (BROADCAST_POSITION_CHANGED.equals(action)) {
    if (seekBar != null) {
     // The position extra defaults to 0 when missing, showing "0:00".
     int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
     seekBar.setProgress(seekPosition);
     setCurrentTimeText(TimeFormatter.format(seekPosition));
    } else {
     int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
     setCurrentTimeText(TimeFormatter.format(seekPosition));
    }
    return;
   }
   if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
    // Empty text shows the no_track string; otherwise, when the service is stopped and the title
    // shows anything but no_track, the title is cleared. For example, a stopped service sending
    // "Song" with statusText "Old" gives an empty title.
    if (text == null || text.length() == 0)
     text = getString(R.string.no_track);
    else
     if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
      text = "";
    setTrackTitle(text);
    return;
   }
   if (BROADCAST_TRACK_CHANGED.equals(action)) {
    return;
   }
   if (BROADCAST_ERROR.equals(action)) {
    String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
    if (text != null)
     setTrackTitle(text);
    return;
   }
  }
 }

 /** A BroadcastReceiver for receiving broadcasts from PlaylistManager. */
 public class PlaylistManagerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();
   if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
    // Decided before the swap: the service counts as current if it has no playlist or holds the
    // same one as the old local list.
    boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    final Playlist newPlaylist = Radio13980_PlaylistManager.getCurrentPlaylist();
    if (newPlaylist != null) {
     playlist = newPlaylist;
     // Every loaded list gets repeat off and the stored shuffle mode, whatever it was saved with.
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     syncServicePlaylist(playlist);
     refreshAdapter();
     // The merged list is saved back at once through the manager.
     savePlaylist();
     if (wasCurrent) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_STREAM;
     }
     Radio13980.this.updateNowPlayingUi();

     if (audioService != null && isPlaylistPlaying()) {
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
       if (titleFlasher != null)
        titleFlasher.start();
      }
     }
    }
    return;
   }
   if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
    // No saved list could be loaded, so it is rebuilt from the resource arrays.
    expandPlaylist();
    return;
   }
   // Expansion results are not saved here because expandPlaylist asks the manager to save after
   // expanding.
   if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
    boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    final Playlist newPlaylist = Radio13980_PlaylistManager.getCurrentPlaylist();

    if (newPlaylist != null) {
     playlist = newPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     syncServicePlaylist(playlist);
     refreshAdapter();
     if (wasCurrent) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_STREAM;
     }
    }
    hideRefreshAction();
    return;
   }
   if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
    return;
   }
   if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
    String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
    if (statusName != null) {
     // Only ERROR_EXPANDING ends the refresh progress; valueOf throws on an unknown status name.
     final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

 /**
  * Both ringtone broadcasts are consumed without any UI change.
  */
 public class SetRingtoneReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();

   if (BROADCAST_RINGTONE_SET.equals(action)) {
    return;
   }

   if (BROADCAST_RINGTONE_ERROR.equals(action)) {
    return;
   }
  }
 }

 /**
  * Moves the list cursor to the track and asks the service to play it. The item is fetched from
  * the adapter, so nothing is sent without an adapter, a service or an item at that position.
  */
 private void playTrack(int track) {
  if (playlist != null) {
   playlist.setCurrentIndex(track);
  }
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  final AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
  if (currentItem != null && audioService != null) {
   audioService.setPlaylist(playlist);
   audioService.playerType = PLAYER_TYPE_STREAM;
   audioService.setAutoPlay(false);
   Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   intent.putExtra(EXTRA_TRACK_INDEX, track);
   startService(intent);
   // Clearing the cached view makes updateNowPlayingUi take the new title from the service.
   trackTitleView = null;
   // When not bound, the play intent is reused to bind, and the connection callback updates the
   // screen.
   if (!serviceBound) {
    serviceBinding = true;
    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
   } else {
    updateNowPlayingUi();
   }
  }
 }

 /**
  * With -1, the toolbar text color from the R.attr.toolbar_theme theme is used; if that attribute
  * is missing, the previous toolbarColor stays. The accent is derived from the same theme, and the
  * player controls and texts are tinted with toolbarColor.
  */
 private void applyToolbarColors(int newToolbarColor) {
  if (newToolbarColor == -1) {
   int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
   if (themeId != 0) {
    newToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    toolbarColor = newToolbarColor;
   }
  } else
   toolbarColor = newToolbarColor;
  toolbarColorAccent = toolbarColor;
  int themeId2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
  if (themeId2 != 0)
   toolbarColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId2), toolbarColor);
  ImageView imageView = (ImageView) findViewById(R.id.play);
  if (imageView != null)
   imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
  imageView = (ImageView) findViewById(R.id.pause);
  if (imageView != null)
   imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
  TextView list7 = (TextView) findViewById(R.id.track_title);
  if (list7 != null)
   list7.setTextColor(toolbarColor);
  list7 = (TextView) findViewById(R.id.time_current);
  if (list7 != null)
   list7.setTextColor(toolbarColor);
  imageView = (ImageView) findViewById(R.id.stop);
  if (imageView != null)
   imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
 }

 @Override
 protected void onToolbarSwatchReady(int textColor, int toolbarColor) {
  if (textColor != -1) {
   accentColor = textColor;
   LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
   if (v != null)
    v.setBackgroundColor(accentColor);
  }
  applyToolbarColors(toolbarColor);
 }

 /**
  * Seeds the manager with a playlist built like the fixed one in onCreate, then asks it to expand
  * from the track resource arrays and save afterwards; the result arrives as PLAYLIST_EXPANDED and
  * the refresh progress shows until then.
  */
 private void expandPlaylist() {
  final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio13980_PlaylistManager.class);
  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  expander.assetPath = PLAYLIST_PATH;
  expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
  expander.shuffleMode = getPlaylistMode();
  expander.repeatMode = Playlist.RepeatMode.OFF;
  expander.id = this.getClass().getName();
  Radio13980_PlaylistManager.setCurrentPlaylist(expander.build());
  intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio13980_track_files);
  intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio13980_track_titles);
  intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio13980_track_descriptions);
  intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio13980_track_types);
  intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
  intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
  startService(intent);
  showRefreshAction();
 }

 @Override
 protected void onUserLeaveHint() {
 }

 /**
  * Bundle keys for saved instance state; writer and reader here must use the same strings.
  */
 private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
 private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
 private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
 private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
 private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
 private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
 private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
 private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
 private static final String SAVED_STATE_PROGRESS_RUNNING = "StartProgressWhenActionReady";
 private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

 private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
 private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
 private static final String SAVED_STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
 private static final String SAVED_STATE_BAD_HTML = "LastBad7Html";
 /**
  * Name of the preferences file that holds the shuffle and repeat modes.
  */
 private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.AudioActivity";
 private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
 private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
 private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
 private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
 /**
  * The same strings as the platform permission and settings action constants.
  */
 private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
 private static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

 private static final String PLAYLIST_FILENAME = "Radio13980_playlist.json";
 private static final String PLAYLIST_PATH = "Radio13980/radio_playlist_17";
 /**
  * One day in milliseconds: 24 × 60 × 60 × 1000.
  */
 private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
 /**
  * Player type sent with play and bind requests from this screen.
  */
 private static final int PLAYER_TYPE_STREAM = 3;

 private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.action.LOAD";
 private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.action.SAVE";
 private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.action.EXPAND";
 private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
 /**
  * Local broadcasts match by exact action string, so the sender must use these same names for the
  * receivers to fire.
  */
 private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.broadcast.ERROR";

 private static final String ACTION_AUDIO_START = "com.mivorio.dev241078.app226678.audio.action.START";
 private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev241078.app226678.audio.action.PLAY";
 private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226678.extra.TRACK_INDEX";
 private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226678.extra.PLAYER_TYPE";
 private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.extra.PLAYLIST_ID";
 private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX";
 private static final String EXTRA_TITLE = "com.mivorio.dev241078.app226678.extra.TITLE";
 private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT";
 private static final String EXTRA_STATE = "com.mivorio.dev241078.app226678.extra.STATE";
 private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226678.extra.SEEK_POSITION";
 private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT";
 private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE";
 private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED";
 private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED";
 private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED";
 private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED";
 private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.broadcast.ERROR";

 private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD";
 private static final String ACTION_CACHE_DELETE = "com.mivorio.dev241078.app226678.AudioCache.action.DELETE";
 private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226678.extra.FROM_URI";
 private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app226678.extra.AUTOPLAY";
 private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT";

 private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET";
 private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR";
 private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM";
 private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER";
 private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE";

 /**
  * Context menu group ids; each says which action an entry runs, while its item id carries the row
  * position.
  */
 private static final int MENU_GROUP_RINGTONE = 1;
 private static final int MENU_GROUP_NOTIFICATION = 2;
 private static final int MENU_GROUP_ALARM = 3;
 private static final int MENU_GROUP_SHARE = 4;
 private static final int MENU_GROUP_TRACK_INFO = 6;
 private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
 private static final int MENU_GROUP_DOWNLOAD = 12;
 private static final int MENU_GROUP_PIN_TOGGLE = 13;
 private static final int MENU_GROUP_PLAY = 14;
 private static final int MENU_GROUP_RESUME = 15;
 private static final int MENU_GROUP_PAUSE = 16;
 private static final int MENU_GROUP_STOP = 17;
 private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
 private static final int MENU_GROUP_DELETE_CACHE = 19;
 /**
  * Ids of the managed dialogs built in onCreateDialog.
  */
 private static final int DIALOG_TRACK_INFO = 2;
 private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
 /**
  * Request code that onActivityResult checks to recognise the return from the write-settings
  * screen.
  */
 private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * Switches from the progress dialog (id 3) to the info dialog (id 2) showing only the item's title
 * and description.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    final Radio13980 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio13980 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        
        // The finished task and the pending item are dropped before the fields are set, and the
        // scroll offset is reset afterwards.
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        
        // Set before showDialog so onPrepareDialog fills the sections.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

/**
 * Removes the progress dialog (id 3) and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    final Radio13980 radio;

    TrackInfoErrorRunnable(Radio13980 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

}

/**
 * Stream status listener bound to one activity and item; a result goes to showTrackInfo, which
 * posts its own UI work.
 */
static final class TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Radio13980 radio;
	final AudioItem item;

	TrackLoadListener(Radio13980 r, AudioItem i)
	{
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void onResult(TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	// remembers the reason for status codes -3 and -1
	@Override
	public final void onError(String reason, int status)
	{
		// Any other status leaves lastBadHtml as it was, so isNewStatus still allows another query
		// of the URL that was last recorded.
		if (status == -3)
		{
			radio.lastBadHtml = reason;
		}
		else if (status == -1)
		{
			radio.lastBadHtml = reason;
		}
	}

}
}
