/*
 * Runs one radio screen: it shows a playlist of stations, drives playback through a bound audio
 * service, and tracks downloads through a bound cache service. onCreate either builds the playlist
 * from array resources or asks the playlist manager service to load it from a JSON file, which may
 * fall back to expanding it. onStart binds both services and registers local broadcast receivers.
 * The loaded playlist then reaches the activity through PlaylistManagerReceiver and reaches the
 * audio service through the connection callback or syncServicePlaylist, so both sides usually
 * share one Playlist object. Context-menu and button actions become service intents, and onStop
 * saves the playlist, unbinds and unregisters in the reverse order.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Shoutcastradio_1599840542_6a9d6ccd2c extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean sFirstLaunch = true;
   /**
    * Registered in onStart and set back to null when unregistered, so a null field means the
    * receiver is not registered and onStart may register a new one.
    */
   private Shoutcastradio_1599840542_6a9d6ccd2c.AudioServiceReceiver audioStateReceiver;
   private Shoutcastradio_1599840542_6a9d6ccd2c.SetRingtoneReceiver ringtoneReceiver;
   private Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
    * string to decide whether a stopped state should blank the title.
    */
   private String statusText;
   private int toolbarSwatchColor;
   /**
    * Remembers a request to show refresh progress that arrived before the refresh menu item
    * existed; onCreateOptionsMenu replays it and the bundle carries it across recreation.
    */
   private boolean refreshProgressRunning;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
    * can be expanded.
    */
   private boolean refreshNeeded;
   private boolean isRetaining;
   private boolean playlistExpandable;
   /**
    * When set, the next service connection or refreshTrackList starts track 0; each of those paths
    * clears it after use.
    */
   private boolean needsPlaylistRefresh;
   /**
    * The context-menu group (1, 2 or 3) of a ringtone, notification or alarm request that is
    * waiting on a permission; -1 means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Track index that goes with pendingPermissionRequest; both fields are set and cleared together
    * and survive the trip to the system settings screen.
    */
   private int pendingTrackIndex = -1;
   protected RecyclerView trackList;
   protected LinearLayoutManager trackLayoutManager;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerMode;
   /**
    * True while the track info dialog (dialog 2) is meant to be visible; it is saved so the dialog
    * can be filled again after recreation.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the track info dialog, read from its ScrollView when state is saved and
    * applied again in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog (dialog 3) is up; it is saved as
    * a parcelable, and onPrepareDialog(3) starts the fetch for it.
    */
   AudioItem pendingTrackItem;
   /**
    * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
    * and set back to null when a result or error arrives.
    */
   TrackInfoTask infoLoadTask;
   /**
    * URI of the last live stream whose info fetch failed; isNewBadHtml compares against it so a
    * repeat request for that stream shows empty info without a new fetch. It is volatile because
    * the error callback of the fetch task writes it.
    */
   volatile String lastBadHtml;
   /**
    * One Toast is reused by showToast so that a new message replaces the visible text instead of
    * queuing behind it.
    */
   private Toast shortToast;
   private int primaryColor = -536870913;
   /**
    * Station name index; -1 until onCreate asks StationNames for the default, and used as the
    * fallback share text.
    */
   int nameId = -1;
   private int toolbarColor;
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private CacheConnection cacheOperation;
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
   private View trackInfoView;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private MenuItem refreshMenuItem;
   /**
    * Set by onServiceConnected and cleared by onServiceDisconnected and onStop.
    */
   private boolean audioServiceBound;
   /**
    * Set before bindService and cleared in onStop, so onStart does not bind a second time while a
    * connection is still on its way.
    */
   private boolean audioServiceBinding;
   private boolean cacheBound;
   /**
    * These flags gate both the entries onCreateItemContextMenu adds and the handling in
    * onContextItemSelected; the constructor turns off ringtone, notification and alarm and turns
    * on share.
    */
   private boolean showRingtoneAction;
   private boolean showNotificationAction;
   private boolean showAlarmAction;
   private boolean showShareAction;
   private boolean showShareMenu;
   private boolean titleBlinkVisible;
   /**
    * Created in the constructor, so it posts to the thread that builds the activity; the
    * info-fetch callbacks use it to remove dialog 3 and show results.
    */
   private final Handler uiHandler;
   private Shoutcastradio_1599840542_6a9d6ccd2c.CacheSyncTask cacheSyncTask;
   private int displayRotation;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; it is used once, either in
    * onServiceConnected or in refreshTrackList, and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   /**
    * Despite its name, it blinks the elapsed-time view, not the title; it is started while the
    * service is paused on this playlist and stopped on any other state.
    */
   private BlinkTimer titleBlinker;
   /**
    * Reads the playback position once and posts itself again after 1000 ms only while the service
    * is playing, so the loop ends by itself after a pause or stop.
    */
   private Runnable progressUpdater;
   
   /**
    * Sets defaults and builds the two service connections, the blink timer and the progress loop;
    * the connections do nothing until onStart binds them.
    */
   public Shoutcastradio_1599840542_6a9d6ccd2c() {
      super();
      this.toolbarColor = -536870913;
      this.playerMode = PlayerType.STREAM;
      this.shortToast = null;
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
      this.showRingtoneAction = false;
      this.showNotificationAction = false;
      this.showAlarmAction = false;
      this.showShareAction = true;
      this.showShareMenu = true;
      this.titleBlinkVisible = false;
      this.uiHandler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      
      // Runs once the audio service is bound: it refreshes the controls, resumes blinking if the
      // service is paused on this playlist, and reconciles the playlists before any autoplay.
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from a reference held by the binder; the later steps check it for
            // null before use.
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioServiceBound = true;
            Shoutcastradio_1599840542_6a9d6ccd2c.this.updatePlaybackUi();
            if (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService != null && Shoutcastradio_1599840542_6a9d6ccd2c.this.isPlaybackOfPlaylist() && Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599840542_6a9d6ccd2c.this.titleBlinker != null)
               Shoutcastradio_1599840542_6a9d6ccd2c.this.titleBlinker.start();
            // Reconciling needs both a loaded playlist and a service; with no playlist yet,
            // PlaylistManagerReceiver does this work when the load finishes.
            if (Shoutcastradio_1599840542_6a9d6ccd2c.this.playlist != null && Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService != null) {
               Playlist playlist = Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.getPlaylist();
               // Both branches set player type 3 and setAutoPlay(false), which is the same pair
               // used everywhere this screen hands the service a playlist.
               if (playlist == null || playlist.size() == 0) {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.setPlaylist(Shoutcastradio_1599840542_6a9d6ccd2c.this.playlist);
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.playerType = 3;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.setAutoPlay(false);
               } else if (Shoutcastradio_1599840542_6a9d6ccd2c.this.playlist.matches(playlist)) {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.playlist = playlist;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.playerType = 3;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.setAutoPlay(false);
                  PlaylistAdapter playlistadapter = (PlaylistAdapter)Shoutcastradio_1599840542_6a9d6ccd2c.this.trackList.getAdapter();
                  if (playlistadapter != null)
                     playlistadapter.setPlaylist(playlist);
               }
               // Autoplay never interrupts playback of another playlist. For example, with
               // autoPlayTrack 2 and the service playing, nothing starts, but the value is still
               // reset to -1 so it is not used later.
               if (Shoutcastradio_1599840542_6a9d6ccd2c.this.autoPlayTrack >= 0) {
                  if (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.isStopped() ||
                        (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.isPaused() && !Shoutcastradio_1599840542_6a9d6ccd2c.this.playlist.matches(Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.getPlaylist()))) {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.playTrackAt(Shoutcastradio_1599840542_6a9d6ccd2c.this.autoPlayTrack);
                  }
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.autoPlayTrack = -1;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.needsPlaylistRefresh = false;
               } else if (Shoutcastradio_1599840542_6a9d6ccd2c.this.needsPlaylistRefresh) {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.playTrackAt(0);
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.needsPlaylistRefresh = false;
               }
            }
         }
         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset here; the service reference and the binding flag stay
            // as they are until onStop.
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioServiceBound = false;
         }
      };
      // Once the cache service is bound, it switches to the shared cache file, merges this
      // screen's own cache file into it, and only then starts CacheSyncTask, so the sync sees the
      // merged entries.
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Shoutcastradio_1599840542_6a9d6ccd2c.this.cacheBound = true;
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioCacheService.switchToFile("audio_cache.dat");
            Shoutcastradio_1599840542_6a9d6ccd2c.this.audioCacheService.loadAndMerge("Shoutcastradio_1599840542_6a9d6ccd2c_cache.dat");
            Shoutcastradio_1599840542_6a9d6ccd2c.this.cacheSyncTask = new CacheSyncTask();
            Shoutcastradio_1599840542_6a9d6ccd2c.this.cacheSyncTask.execute();
         }
         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1599840542_6a9d6ccd2c.this.cacheBound = false;
            // Dropping cacheOperation here means nothing keeps a handle to a cache connection that
            // is gone.
            Shoutcastradio_1599840542_6a9d6ccd2c.this.cacheOperation = null;
         }
      };
      // Each tick shows or hides the time view and flips titleBlinkVisible, so successive ticks
      // alternate between visible and invisible.
      this.titleBlinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if (Shoutcastradio_1599840542_6a9d6ccd2c.this.timeCurrentView != null) {
               int visibility = Shoutcastradio_1599840542_6a9d6ccd2c.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
               Shoutcastradio_1599840542_6a9d6ccd2c.this.timeCurrentView.setVisibility(visibility);
               Shoutcastradio_1599840542_6a9d6ccd2c.this.titleBlinkVisible = !Shoutcastradio_1599840542_6a9d6ccd2c.this.titleBlinkVisible;
            }
         }
      });
      // A position of -1 from the service means there is none, so the time reads "0:00". The loop
      // reposts on the seek bar when one exists and otherwise on the time view; setTimeText has
      // looked that view up just before.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService != null) {
               if (Shoutcastradio_1599840542_6a9d6ccd2c.this.seekBar != null) {
                  int i = Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.getPosition();
                  if (i != -1) {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.seekBar.setProgress(i);
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.setTimeText(TimeFormatter.format(i));
                  } else {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.seekBar.setProgress(i);
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.setTimeText("0:00");
                  }
                  if (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.isPlaying()) {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.seekBar.postDelayed(Shoutcastradio_1599840542_6a9d6ccd2c.this.progressUpdater, 1000L);
                  }
               } else {
                  int i = Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.getPosition();
                  if (i != -1)
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.setTimeText(TimeFormatter.format(i));
                  else
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.setTimeText("0:00");
                  if (Shoutcastradio_1599840542_6a9d6ccd2c.this.audioService.isPlaying())
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.timeCurrentView.postDelayed(Shoutcastradio_1599840542_6a9d6ccd2c.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }
   /**
    * Builds "radio_event" by lowercasing "Radio" and adding "_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }
   /**
    * Asks the playlist manager service to rebuild the playlist from the track array resources and
    * save it to the playlist JSON file. The template playlist goes through the manager's static
    * setter before startService, and the result comes back as a PLAYLIST_EXPANDED or ERROR
    * broadcast, either of which ends the refresh progress started at the end.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.class);
      Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
      playlistexpander.assetPath = "Shoutcastradio_1599840542_6a9d6ccd2c/radio_playlist_43";
      // The repeat mode is always reset to OFF, and the shuffle mode comes from the saved
      // preference through getPlaylistMode.
      playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistexpander.shuffleMode = this.getPlaylistMode();
      playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistexpander.id = this.getClass().getName();
      Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_files);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_titles);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_descriptions);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_types);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840542_6a9d6ccd2c_playlist.json");
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshProgress();
   }
   
   /**
    * Hands the current playlist to the manager through the same static setter and asks it to write
    * the same JSON file that load and expand use. PlaylistManagerReceiver ignores the
    * PLAYLIST_SAVED reply.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840542_6a9d6ccd2c_playlist.json");
      Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Shoutcastradio_1599840542_6a9d6ccd2c_activity_title);
   }
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }
   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }
   /**
    * Every key written here is read back in onCreate under the same spelling, including
    * "LastBad7Html"; renaming one side alone would lose that value after a rotation.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.pendingTrackItem != null)
         bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is written and onCreate falls back to 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      // The pending progress request is stored under "StartProgressWhenActionReady" so a refresh
      // that started before rotation shows progress again once the new menu exists.
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressRunning);
      bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }
   @Override
   protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int highlight) {
      if (toolbarSwatchColor != -1) {
         this.toolbarSwatchColor = toolbarSwatchColor;
         LinearLayout controlsSection = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controlsSection != null)
            controlsSection.setBackgroundColor(this.toolbarSwatchColor);
      }
      this.applyToolbarColor(highlight);
   }
   @Override
   protected void onUserLeaveHint() {
   }
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }
   @Override
   public void onActivityResult(int i, int i1, Intent intent) {
      if (i == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
               this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(i, i1, intent);
   }
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   /**
    * Handles the play, pause, stop, previous, next, shuffle and repeat controls; each branch that
    * sends an intent needs a bound service and silently does nothing without one.
    */
   @Override
   public void onClick(View imageButton) {
      if (imageButton != null) {
         final int id = imageButton.getId();
         // Hands the activity's playlist to the service before the play intent. The intent carries
         // the playlist's current index, or 0 when there is no playlist, and player type 3.
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               action.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex(): 0);
               action.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
               this.startService(action);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null)
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         } else if (id == R.id.stop) {
            if (this.audioService != null)
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         } else if (id == R.id.prev) {
            if (this.isPlaybackOfPlaylist())
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
         } else if (id == R.id.next) {
            if (this.isPlaybackOfPlaylist())
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
         } else if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode counts
            // as OFF, so a tap still saves ONE_TRACK to the preference and the service.
            Playlist.RepeatMode repeatmode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatmode) {
               case OFF: {
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               }
               default: {
                  break;
               }
            }
         }
      }
   }
   /**
    * The group id chooses the action and the item id carries the track index, as set up in
    * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass; every
    * handled group returns true, even when its guards stop it.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      final int groupId = item.getGroupId();
      // Group 6 (track info) only records the item and opens the progress dialog;
      // onPrepareDialog(3) starts the actual fetch.
      if (groupId == 6) {
         if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
               this.pendingTrackItem = audioItem;
               this.showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
         // Groups 1 to 3 first need write access to system settings and then storage permission;
         // setRingtoneWithPermission handles the second step. For example, group 3 ends in
         // setAsSound with type 4, which getRingtoneTypeName calls the alarm sound.
         case 1: {
            if (this.showRingtoneAction) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(1, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         }
         case 2: {
            if (this.showNotificationAction) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(2, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         }
         case 3: {
            if (this.showAlarmAction) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(3, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         }
         // The share text comes from buildNowPlayingText for the chosen track and falls back to
         // "listening to" the station name when it is empty.
         case 4: {
            if (this.showShareAction) {
               Intent intent = null;
               if (this.playlist != null) {
                  final AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null) {
                     String s = this.buildNowPlayingText(audioItem);
                     if (s.length() == 0) {
                        s = this.getString(R.string.listening_to, StationNames.getName(this, this.nameId));
                     }
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", s);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }
               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         }
         // Download and then play: live streams and items that cannot be downloaded are skipped.
         // The play intent carries the track index, player type 3, the playlist id, the manager's
         // action prefix, the title, and a PendingIntent that reloads the playlist file, so the
         // service can rebuild the playlist before playing.
         case 11: {
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next.
                  final int requestCode = RequestCodes.next();
                  final Playlist currentPlaylist = this.playlist;
                  final String title = audioItem.title;
                  final Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                  }
                  final Intent loadIntent = Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840542_6a9d6ccd2c_playlist.json");
                  playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     // With the cache service bound, it is called directly; otherwise a DOWNLOAD
                     // intent carries the same URI and play intent, with AUTOPLAY set.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                     }
                     else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                  }
               }
            }
            break;
         }
         // Download only: the same guards apply as in group 11, but AUTOPLAY is false and no play
         // intent is attached.
         case 12: {
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (this.audioCacheService == null) {
                     final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
                  else {
                     this.audioCacheService.startDownload(audioItem.uri);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; there is no intent fallback here.
         case 13: {
            if (this.playlist != null && this.audioCacheService != null) {
               final AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         case 14:
         case 15: {
            this.playTrackAt(itemId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         }
         // Groups 16 and 17 act only when the chosen row is the current track of the playlist the
         // service is playing, so pausing or stopping from another row does nothing.
         case 16: {
            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         case 17: {
            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         // Resets progress to the start. For the track the service is currently on, the service
         // rewinds and the cached progress is cleared; for any other track only the cached
         // progress is cleared, which needs the cache service. The list is redrawn only when
         // something changed.
         case 18: {
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.resetPosition();
                  if (this.audioCacheService != null) {
                     // getUri gives the key under which the cache service stores this track's
                     // progress.
                     this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                  }
                  changed = true;
               }
               else if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deleting works with or without the bound cache service: the direct call is used when it
         // is bound, and a DELETE intent otherwise.
         case 19: {
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null) {
                  if (this.audioCacheService == null) {
                     final Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                     this.startService(deleteIntent);
                  }
                  else {
                     this.audioCacheService.deleteCache(audioItem.uri);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
      if (this.playlist != null && this.playlist.isValidIndex(n)) {
         final AudioItem audioItem = this.playlist.getItem(n);
         if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (this.showRingtoneAction && this.isPhoneDevice()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.showNotificationAction) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.showAlarmAction) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.showShareAction) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
         }
      }
   }
   /**
    * Sets up the controls and list, restores saved state, then either starts or waits on a
    * playlist load. Services are bound later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Shoutcastradio_1599840542_6a9d6ccd2c_activity_title);
      // The radio controls are inflated into the music_controls stub before the play, pause and
      // stop buttons are looked up, because those buttons live in the inflated layout.
      final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         viewStub.setInflatedId(-1);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      if (this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }
      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }
      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.trackLayoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.trackLayoutManager);
      if (this.nameId == -1) {
         this.nameId = StationNames.getDefaultIndex(this);
      }
      // Records whether a track-info fetch was running before recreation; that shortens the
      // allowed playlist age below.
      boolean b = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingTrackItem != null) {
            b = true;
         }
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      final Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.needsPlaylistRefresh = false;
      // When the manager is idle, an expandable playlist is loaded from the saved file with a
      // maximum age of 86400000 ms (24 hours), or 0 when the info dialog is showing or a fetch was
      // pending. A playlist that cannot be expanded is built directly from the array resources and
      // shown at once.
      if (!Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_types, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_files);
         if (this.playlistExpandable) {
            this.refreshNeeded = true;
            long max;
            if (!this.showingTrackInfo) {
               if (!b) {
                  max = 86400000L;
               }
               else {
                  max = 0L;
               }
            }
            else {
               max = 0L;
            }
            this.startPlaylistLoad(max);
         }
         else {
            Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
            playlistexpander.assetPath = "Shoutcastradio_1599840542_6a9d6ccd2c/radio_playlist_43";
            Playlist.PlaylistExpander withResources = playlistexpander.fromResources(this, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_files, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_titles, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_descriptions, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_types);
            withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
            withResources.shuffleMode = this.getPlaylistMode();
            withResources.repeatMode = Playlist.RepeatMode.OFF;
            withResources.id = this.getClass().getName();
            this.playlist = withResources.build();
            this.refreshTrackList();
         }
      }
      else {
         // When the manager is busy, the flags are recomputed only on a fresh start, since
         // restored values already exist. The result of the running job arrives through
         // PlaylistManagerReceiver, registered in onStart.
         if (savedInstanceState == null) {
            this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_types, R.array.Shoutcastradio_1599840542_6a9d6ccd2c_track_files));
         }
         if (Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.isExpanding(this)) {
            this.startRefreshProgress();
         }
      }
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The current rotation is stored in displayRotation.
      final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // Passing -1 picks the toolbar theme's text color for the controls until a swatch arrives.
      this.applyToolbarColor(-1);
   }
   @Override
   protected Dialog onCreateDialog(int n) {
      switch (n) {
         default: {
            return super.onCreateDialog(n);
         }
         case 2: {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialogInterface, final int n) {
                  // Closing with OK or by cancelling clears showingTrackInfo, so a later rotation
                  // does not show the dialog again.
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialogInterface) {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.showingTrackInfo = false;
               }
            }).create();
         }
         case 3: {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialogInterface) {
                  // Cancelling has an effect only while a fetch task exists; it cancels the task,
                  // forgets the item and removes the dialog, so the next request builds a fresh
                  // one.
                  if (Shoutcastradio_1599840542_6a9d6ccd2c.this.infoLoadTask != null) {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.infoLoadTask.cancel(true);
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.infoLoadTask = null;
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackItem = null;
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.removeDialog(3);
                  }
               }
            });

            return dialog;
         }
      }
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.showShareMenu) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(2);
            item.setShowAsAction(2);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // Replays a progress request made before the menu existed, for example during an expand
         // started in onCreate.
         if (this.refreshProgressRunning) {
            this.startRefreshProgress();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }
   @Override
   public void onDestroy() {
      if (this.infoLoadTask != null) {
         this.infoLoadTask.cancel(true);
         this.infoLoadTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;
      this.titleBlinker.stop();
      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      super.onDestroy();
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean b = false;
      switch (menuItem.getItemId()) {
         case R.id.refresh: {
            this.saveListState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            b = true;
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, 1).show();
            b = true;
            break;
         }
         // The share text is chosen in this order: the service's now-playing text (unless it is
         // the no_track string), with the current item's URI added for remote items; then the
         // playlist's current track; then the station name. For example, now-playing "Song A" on a
         // remote item gives the "listening to Song A" text, a space and the item's URI.
         case R.id.share: {
            String s = "";
            AudioItem currentItem;
            if (this.audioService != null && this.audioService.hasTrack()) {
               final String title = this.audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  s = this.getString(R.string.listening_to, title);
               }
               currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (s.length() > 0) {
                     s += " ";
                  }
                  s += currentItem.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               s = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (s.length() == 0) {
               s = this.getString(R.string.listening_to, StationNames.getName(this, this.nameId));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            this.startActivity(intent);
            b = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // Each repeat item is handled only with a playlist; without one it falls through to the
         // superclass.
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               b = true;
               break;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               b = true;
               break;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               b = true;
               break;
            }
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            b = true;
            break;
         }
      }
      if (!b) {
         b = super.onOptionsItemSelected(menuItem);
      }
      return b;
   }
   @Override
   public void onPause() {
      super.onPause();
      this.saveListState();
      this.isRetaining = false;
   }
   @Override
   protected void onPrepareDialog(final int n, final Dialog dialog) {
      super.onPrepareDialog(n, dialog);
      if (n == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (viewById != null) {
                  viewById.setVisibility(View.VISIBLE);
               }
               if (viewById2 != null) {
                  viewById2.setVisibility(View.VISIBLE);
               }
               if (textView2 != null) {
                  textView2.setText(this.trackInfoArtist);
                  textView2.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (viewById != null) {
                  viewById.setVisibility(View.GONE);
               }
               if (viewById2 != null) {
                  viewById2.setVisibility(View.GONE);
               }
               if (textView2 != null) {
                  textView2.setVisibility(View.GONE);
               }
            }
            View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (viewById3 != null) {
                  viewById3.setVisibility(View.VISIBLE);
               }
               if (viewById4 != null) {
                  viewById4.setVisibility(View.VISIBLE);
               }
               if (textView3 != null) {
                  textView3.setText(this.trackInfoAlbum);
                  textView3.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (viewById3 != null) {
                  viewById3.setVisibility(View.GONE);
               }
               if (viewById4 != null) {
                  viewById4.setVisibility(View.GONE);
               }
               if (textView3 != null) {
                  textView3.setVisibility(View.GONE);
               }
            }
            View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (viewById5 != null) {
                  viewById5.setVisibility(View.VISIBLE);
               }
               if (viewById6 != null) {
                  viewById6.setVisibility(View.VISIBLE);
               }
               if (textView4 != null) {
                  textView4.setText(this.trackInfoYear);
                  textView4.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (viewById5 != null) {
                  viewById5.setVisibility(View.GONE);
               }
               if (viewById6 != null) {
                  viewById6.setVisibility(View.GONE);
               }
               if (textView4 != null) {
                  textView4.setVisibility(View.GONE);
               }
            }
            View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (viewById7 != null) {
                  viewById7.setVisibility(View.VISIBLE);
               }
               if (viewById8 != null) {
                  viewById8.setVisibility(View.VISIBLE);
               }
               if (textView5 != null) {
                  textView5.setText(this.trackInfoShoutcast);
                  textView5.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (viewById7 != null) {
                  viewById7.setVisibility(View.GONE);
               }
               if (viewById8 != null) {
                  viewById8.setVisibility(View.GONE);
               }
               if (textView5 != null) {
                  textView5.setVisibility(View.GONE);
               }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (viewById9 != null) {
                  viewById9.setVisibility(View.VISIBLE);
               }
               if (viewById10 != null) {
                  viewById10.setVisibility(View.VISIBLE);
               }
               if (textView6 != null) {
                  textView6.setText(this.trackInfoDescription);
                  textView6.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog has laid out the new
                  // description text.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (viewById9 != null) {
                  viewById9.setVisibility(View.GONE);
               }
               if (viewById10 != null) {
                  viewById10.setVisibility(View.GONE);
               }
               if (textView6 != null) {
                  textView6.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (n == 3) {
         // Live streams are queried with StreamInfoTask, unless the URI is the one that last
         // failed, in which case empty info is shown straight away. A failure records the URI in
         // lastBadHtml.
         final AudioItem pendingTrackItem = this.pendingTrackItem;
         if (pendingTrackItem != null) {
            if (pendingTrackItem.type.isLiveStream()) {
               if (this.isNewBadHtml(pendingTrackItem.uri)) {
                  this.pendingTrackItem = pendingTrackItem;
                  final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                     @Override
                     public void onResult(final TrackInfo2 trackInfo) {
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.showTrackInfo(pendingTrackItem, trackInfo);
                     }
                     
                     @Override
                     public void onError(final String url, final int errorCode) {
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.infoLoadTask = null;
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackItem = null;
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.lastBadHtml = pendingTrackItem.uri;
                     }
                  });
                  this.infoLoadTask = streamInfoTask;
                  streamInfoTask.execute(new String[] { pendingTrackItem.uri });
               }
               else {
                  this.showTrackInfo(pendingTrackItem, TrackInfo2.empty());
               }
            }
            else {
               // For non-live items, a result without tags clears the fetch state, closes the
               // progress dialog and shows a toast with the track title.
               this.pendingTrackItem = pendingTrackItem;
               final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(final TrackInfo info) {
                     if (info != null) {
                        new Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoCallback(Shoutcastradio_1599840542_6a9d6ccd2c.this, pendingTrackItem).onTrackInfo(info);
                        return;
                     }
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.infoLoadTask = null;
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackItem = null;
                     if (Shoutcastradio_1599840542_6a9d6ccd2c.this.uiHandler != null) {
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              Shoutcastradio_1599840542_6a9d6ccd2c.this.removeDialog(3);
                              Shoutcastradio_1599840542_6a9d6ccd2c.this.showToast(Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(2131493143, new Object[] { pendingTrackItem.title }));
                           }
                        });
                     }
                  }
               };
               // For assets, the file descriptor is opened relative to the playlist folder. For
               // example, folder "radio" and URI "a.mp3" give "radio/a.mp3", while a null or empty
               // folder uses the URI alone. An IOException clears the fetch state, closes the
               // dialog and shows a toast.
               if (pendingTrackItem.isAsset()) {
                  final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                  this.infoLoadTask = assetInfoTask;
                  try {
                     final String url = pendingTrackItem.uri;
                     final String folder = this.playlist != null ? this.playlist.folder : null;
                     final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                  }
                  catch (IOException ex) {
                     ex.printStackTrace();
                     this.infoLoadTask = null;
                     this.pendingTrackItem = null;
                     if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              Shoutcastradio_1599840542_6a9d6ccd2c.this.removeDialog(3);
                              Shoutcastradio_1599840542_6a9d6ccd2c.this.showToast(Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(2131493143, new Object[] { pendingTrackItem.title }));
                           }
                        });
                     }
                  }
               }
               else {
                  // Any other item is treated as remote and its URI is handed to RemoteInfoTask.
                  final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                  this.infoLoadTask = remoteInfoTask;
                  remoteInfoTask.execute(new String[] { pendingTrackItem.uri });
               }
            }
         }
         else if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.removeDialog(3);
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.showToast(Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(2131493143, new Object[] { "" }));
               }
            });
         }
      }
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   public void onRequestPermissionsResult(int n, String[] array, int[] array2) {
      switch (n) {
         case 1: {
            if (array2.length > 0 && array2[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 1);
               break;
            }
            break;
         }
         case 2: {
            if (array2.length > 0 && array2[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 2);
               break;
            }
            break;
         }
         case 3: {
            if (array2.length > 0 && array2[0] == 0) {
               this.setAsSound(this.pendingTrackIndex, 4);
               break;
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(n, array, array2);
            break;
         }
      }
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         final PlaylistStatus readStatus = Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.readStatus(this);
         if (readStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (readStatus == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }
   }
   @Override
   public void onResume() {
      super.onResume();
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.isRetaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   @Override
   public void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      if (!this.audioServiceBound && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         final Intent action = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
         action.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
         this.bindService(action, this.audioServiceConnection, 1);
      }
      this.bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      if (this.audioStateReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         if ((this.audioStateReceiver = new Shoutcastradio_1599840542_6a9d6ccd2c.AudioServiceReceiver()) != null) {
            this.broadcastManager.registerReceiver(this.audioStateReceiver, intentFilter);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
         intentFilter2.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
         intentFilter2.addCategory("android.intent.category.DEFAULT");
         if ((this.ringtoneReceiver = new Shoutcastradio_1599840542_6a9d6ccd2c.SetRingtoneReceiver()) != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
         }
      }
      if (this.playlistReceiver == null) {
         final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter3.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter3.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter3.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter3.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.ERROR");
         intentFilter3.addCategory("android.intent.category.DEFAULT");
         if ((this.playlistReceiver = new Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManagerReceiver()) != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
         }
      }
      // Refreshes the controls at once in case the service was already bound and playing.
      this.updatePlaybackUi();
   }
   @Override
   public void onStop() {
      super.onStop();
      // Skipped while the playlist is still loading, and while the manager is saving or expanding,
      // so that two writes of the playlist file do not overlap.
      if (this.playlistExpandable && this.playlist != null && !Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      if (this.audioServiceBound) {
         this.unbindService(this.audioServiceConnection);
         this.audioServiceBound = false;
         this.audioServiceBinding = false;
      }
      if (this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
      }
      if (this.audioStateReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioStateReceiver);
         this.audioStateReceiver = null;
      }
      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      // While the playlist is still loading, the receiver stays registered so the result is not missed.
      if (this.playlistReceiver != null && this.playlist != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // The title and seek bar views are forgotten so they are looked up again. A null
      // trackTitleView also makes updatePlaybackUi rewrite the title on the next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshProgress();
   }
   @Override
   public final void onItemClick(final int n) {
      if (n >= 0) {
         this.playTrackAt(n);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }
   }
   /**
    * With the refresh item present, it expands its action view at once; otherwise it sets
    * refreshProgressRunning so onCreateOptionsMenu can start it later.
    */
   private void startRefreshProgress() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshProgressRunning = false;
      }
      else {
         this.refreshProgressRunning = true;
      }
   }
   private void stopRefreshProgress() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.refreshProgressRunning = false;
   }
   /**
    * Maps sound types to display names: 1 is ringtone, 2 is notification sound and 4 is alarm
    * sound. Any other value throws IllegalArgumentException; the callers in this class pass only
    * 1, 2 or 4.
    */
   private String getRingtoneTypeName(final int n) {
      switch (n) {
         default: {
            throw new IllegalArgumentException("Invalid type: " + n);
         }
         case 4: {
            return this.getString(R.string.alarm_sound);
         }
         case 1: {
            return this.getString(R.string.ringtone);
         }
         case 2: {
            return this.getString(R.string.notification_sound);
         }
      }
   }
   /**
    * From API 23, writing system settings needs the user's grant checked through
    * Settings.System.canWrite; earlier versions always return true.
    */
   private boolean canWriteSettings() {
      boolean b;
      if (Build.VERSION.SDK_INT >= 23) {
         b = Settings.System.canWrite(this);
      }
      else {
         b = true;
      }
      return b;
   }
   /**
    * Stores the pending group and track, then asks the user for confirmation. A button value of -1
    * opens the system write-settings screen for this package with request code 50, which
    * onActivityResult handles; any other button or a cancel clears the pending request.
    */
   private void requestWriteSettingsPermission(final int n, final int n2) {
      this.pendingPermissionRequest = n;
      this.pendingTrackIndex = n2;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(final DialogInterface dialogInterface, final int n) {
            switch (n) {
               default: {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
                  break;
               }
               case -1: {
                  final Intent action = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  action.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.startActivityForResult(action, 50);
                  break;
               }
               case -2: {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(final DialogInterface dialogInterface) {
            Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
            Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
         }
      });
   }
   /**
    * Returns false only when a TelephonyManager exists and reports phone type 0; a missing manager
    * counts as a phone.
    */
   private boolean isPhoneDevice() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }
   /**
    * Both buttons share one listener, so callers tell them apart by the button value passed to
    * onClick.
    */
   private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }
   /**
    * Second permission step after write settings: it needs WRITE_EXTERNAL_STORAGE. If that is
    * missing, it either explains first (when the platform says a rationale should be shown) or
    * requests it with the group as request code. If it is already granted, it calls setAsSound at
    * once and clears the pending request.
    */
   private void setRingtoneWithPermission(final int n, final int n2) {
      this.pendingPermissionRequest = n;
      this.pendingTrackIndex = n2;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialogInterface, final int n) {
                  switch (n) {
                     default: {
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
                        break;
                     }
                     case -1: {
                        ActivityCompat.requestPermissions(Shoutcastradio_1599840542_6a9d6ccd2c.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest);
                        break;
                     }
                     case -2: {
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialogInterface) {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingPermissionRequest = -1;
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.pendingTrackIndex = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
         }
      }
      else {
         // Maps the group to a sound type: 1 to 1, 2 to 2 and 3 to 4, matching
         // getRingtoneTypeName.
         switch (n) {
            case 1: {
               this.setAsSound(n2, 1);
               break;
            }
            case 2: {
               this.setAsSound(n2, 2);
               break;
            }
            case 3: {
               this.setAsSound(n2, 4);
               break;
            }
         }
         this.pendingPermissionRequest = -1;
         this.pendingTrackIndex = -1;
      }
   }
   /**
    * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
    * and, for a ringtone, a phone device. Each failed check shows a toast naming the problem. Only
    * then does it send the item, the playlist folder and the type to SetRingtoneService.
    */
   private void setAsSound(final int n, final int n2) {
      if (!isExternalStorageMounted()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), 1).show();
         return;
      }
      if (this.playlist != null) {
         AudioItem audioItem;
         if (this.playlist.isValidIndex(n)) {
            audioItem = this.playlist.getItem(n);
         }
         else {
            audioItem = null;
         }
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), 1).show();
               return;
            }
            if (!this.isPhoneDevice() && n2 == 1) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", n2);
            this.startService(intent);
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
   }
   /**
    * May be called from a fetch callback, so the fetch fields are cleared here and the UI work is
    * posted to uiHandler. There it closes the progress dialog, fills the track-info fields and
    * opens dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.infoLoadTask = null;
      this.pendingTrackItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
               Shoutcastradio_1599840542_6a9d6ccd2c.this.removeDialog(3);
               String trackInfoShoutcast = "";
               // Info is compared by reference with the shared empty instance; empty or null info
               // leaves the stream status text blank and the title unchanged.
               if (info != null && info != TrackInfo2.empty()) {
                  final String property = System.getProperty("line.separator");
                  // With a song title, the title becomes the track title, two line separators,
                  // then the song title. For example, "Title" and "Song" become "Title", a blank
                  // line, "Song".
                  if (info.getSongTitle().length() > 0) {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoTitle = item.title + property + property + info.getSongTitle();
                  }
                  else {
                     Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoTitle = item.title;
                  }
                  // Five lines: online or offline (any non-zero status counts as online),
                  // current and unique listeners, peak, maximum, and bitrate.
                  trackInfoShoutcast = Shoutcastradio_1599840542_6a9d6ccd2c.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + property + Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + property + Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + property + Shoutcastradio_1599840542_6a9d6ccd2c.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
               }
               else {
                  Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoTitle = item.title;
               }
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoShoutcast = trackInfoShoutcast;
               // Stream info has no artist, album or year, so those sections are emptied and
               // onPrepareDialog hides them. The scroll is reset to the top for the new content.
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoArtist = "";
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoAlbum = "";
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoYear = "";
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoDescription = item.description;
               Shoutcastradio_1599840542_6a9d6ccd2c.this.trackInfoScrollY = 0;
               Shoutcastradio_1599840542_6a9d6ccd2c.this.showingTrackInfo = true;
               Shoutcastradio_1599840542_6a9d6ccd2c.this.showDialog(2);
               Shoutcastradio_1599840542_6a9d6ccd2c.this.isNewBadHtml(item.uri);
            }
         });
      }
   }
   /**
    * The saved preference wins. Without one, it uses the playlist's mode, then the service's mode,
    * then SEQUENTIAL. A saved name that matches no constant makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      final String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }
   /**
    * The adapter is created on the first call and later only given the new playlist, and the saved
    * scroll position is restored each time. Then, as in the connection callback, a pending
    * autoplay or refresh starts a track, but only if the service is stopped or paused on another
    * playlist.
    */
   private void refreshTrackList() {
      if (this.trackList == null) {
         return;
      }
      if (this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599840542_6a9d6ccd2c));
      }
      else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }
      this.restoreScrollPosition();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
               this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }
         else {
            // With neither autoplay nor refresh pending it returns early.
            if (!this.needsPlaylistRefresh) {
               return;
            }
            final boolean matches2 = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
               this.playTrackAt(0);
            }
         }
         this.needsPlaylistRefresh = false;
      }
   }
   /**
    * Applies the mode to the service and the playlist and commits it synchronously under
    * REPEAT_MODE. A toast appears only for non-empty text, so the menu path, which passes null,
    * stays silent.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      final SharedPreferences audioPreferences = this.getAudioPreferences();
      if (audioPreferences != null) {
         final SharedPreferences.Editor edit = audioPreferences.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (s != null && s.length() > 0) {
         this.showToast(s);
      }
   }
   /**
    * A null URI returns false, and so does the URI that last failed; for either, onPrepareDialog
    * shows empty info instead of fetching.
    */
   private boolean isNewBadHtml(final String s) {
      return s != null && !s.equals(this.lastBadHtml);
   }
   /**
    * PLAYLIST_MODE and REPEAT_MODE both live in this one preferences file.
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
   }
   /**
    * Sets the mode on the activity's playlist and on the service's playlist, which are often the
    * same object, then commits the mode's name so getPlaylistMode returns it later.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
      }
      Playlist playlist = null;
      if (this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      }
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      final SharedPreferences audioPreferences = this.getAudioPreferences();
      if (audioPreferences != null) {
         final SharedPreferences.Editor edit = audioPreferences.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }
      if (s != null && s.length() > 0) {
         this.showToast(s);
      }
   }
   /**
    * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
    * playlist's playback state name and current index.
    */
   private void saveListState() {
      if (this.trackLayoutManager != null) {
         int n = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (n == -1) {
            n = 0;
         }
         final SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
               edit.putInt("listIndex", n);
               if (this.playlist != null) {
                  edit.putString("playerState", this.playlist.playbackState.name());
                  edit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }
   /**
    * Missing data gives position 0, the top of the list.
    */
   private void restoreScrollPosition() {
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         final int int1 = preferences.getInt("listIndex", 0);
         if (this.trackLayoutManager != null) {
            this.trackLayoutManager.scrollToPosition(int1);
         }
      }
   }
   /**
    * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
    * turns the latter into expandPlaylist. The maximum age is passed through unchanged in
    * milliseconds.
    */
   private void startPlaylistLoad(final long n) {
      final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840542_6a9d6ccd2c_playlist.json");
      intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
      this.startService(intent);
   }
   // Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds this exact instance, only the playback state is
            // copied over.
            if (servicePlaylist != newPlaylist) {
               // A different playlist in the service is left alone: the method returns without
               // calling setPlaylist.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept if its item is still the one the service reports as
               // current; otherwise the current item is looked up in the new playlist, first as an
               // item and then by URI. For example, if the service is playing X, which sits at
               // index 6 in the new list, the new current index becomes 6.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  final AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index that is not found leaves the new playlist's own current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playbackState = this.audioService.getState();
         }
         // This handover also runs when the service had no playlist at all.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }
   /**
    * True only with a bound cache service, a non-empty name, and a file that exists at the path
    * the service resolves.
    */
   private boolean cacheFileExists(final String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
   }
   /**
    * Acts only while the service is playing this playlist. The title is rewritten only when
    * trackTitleView is null, as after onStop or playTrackAt. The progress loop is started on the
    * time view while playing.
    */
   private void updatePlaybackUi() {
      if (this.audioService != null && this.isPlaybackOfPlaylist()) {
         if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int n = this.audioService.getPosition();
            if (n != -1) {
               this.setTimeText(TimeFormatter.format(n));
            }
            else {
               this.setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
         }
         else {
            this.setTimeText("0:00");
         }
         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }
   /**
    * Shows pause and hides play only when playing and the service is on this playlist, so playback
    * of another playlist leaves the play button visible.
    */
   private void updatePlayPauseButtons(final boolean b) {
      boolean b2;
      if (b && this.isPlaybackOfPlaylist()) {
         b2 = true;
      }
      else {
         b2 = false;
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (b2) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (b2) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }
   /**
    * Stores the text in statusText even if the view cannot be found, so it still reaches the
    * bundle.
    */
   private void setTrackTitle(final String statusText) {
      this.statusText = statusText;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(statusText);
      }
   }
   /**
    * True when the service's playlist matches the activity's; many UI updates and receiver events
    * depend on this.
    */
   private boolean isPlaybackOfPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }
   private void setTimeText(final String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }
   /**
    * -1 means the theme's text color, and a missing theme attribute keeps the previous
    * primaryColor. toolbarColor becomes the themed accent color, falling back to primaryColor. The
    * play, pause and stop buttons and the title and time text are tinted with primaryColor.
    */
   private void applyToolbarColor(final int n) {
      if (n == -1) {
         final int resolveThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (resolveThemeAttr != 0) {
            this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeAttr));
         }
      }
      else {
         this.primaryColor = n;
      }
      this.toolbarColor = this.primaryColor;
      final int resolveThemeAttr2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (resolveThemeAttr2 != 0) {
         this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveThemeAttr2), this.primaryColor);
      }
      final ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
      if (imageView2 != null) {
         imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView tv = (TextView)this.findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.primaryColor);
      }
      final TextView tv2 = (TextView)this.findViewById(R.id.time_current);
      if (tv2 != null) {
         tv2.setTextColor(this.primaryColor);
      }
      final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
      if (imageView3 != null) {
         imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }
   /**
    * Moves the cursor, then needs both an adapter item and a service to play. Without them only
    * the index changes. The service gets the playlist, player type 3 and the track index, and is
    * bound with the same intent if it is not bound yet.
    */
   private void playTrackAt(final int currentIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(currentIndex);
      }
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
      AudioItem audioItem = null;
      if (playlistAdapter != null) {
         audioItem = (AudioItem)playlistAdapter.getItem(currentIndex);
      }
      if (audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", currentIndex);
         this.startService(intent);
         // Clearing the cached title view makes updatePlaybackUi write the new track's title.
         this.trackTitleView = null;
         if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(intent, this.audioServiceConnection, 1);
         }
         else {
            this.updatePlaybackUi();
         }
      }
   }
   /**
    * Builds "title (artist, album, year)", leaving out empty parts, and adds the URI for remote
    * items. For example, title "T", artist "A" and year "Y" give "T (A, Y)", and a title with only
    * an album "B" gives "T (B)". Without a title, the URI or an empty string is used. The result
    * is always wrapped in the listening_to string.
    */
   private String buildNowPlayingText(final AudioItem audioItem) {
      String s = "";
      if (audioItem != null) {
         final String title = audioItem.title;
         if (title != null && title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean b = artist != null && artist.length() > 0;
            final boolean b2 = album != null && album.length() > 0;
            final boolean b3 = year != null && year.length() > 0;
            s = title;
            if (b || b2 || b3) {
               s = title + " (";
               if (b) {
                  s += artist;
                  if (b2) {
                     s = s + ", " + album;
                  }
                  if (b3) {
                     s = s + ", " + year;
                  }
               }
               else if (b2) {
                  s += album;
                  if (b3) {
                     s = s + ", " + year;
                  }
               }
               else if (b3) {
                  s += year;
               }
               s += ")";
            }
            if (audioItem.isRemote()) {
               if (s.length() > 0) {
                  s += " ";
               }
               s += audioItem.uri;
            }
         }
         else {
            s = "";
            if (audioItem.uri != null) {
               s = "";
               if (audioItem.uri.length() > 0) {
                  s = audioItem.uri;
               }
            }
         }
      }
      return this.getString(R.string.listening_to, new Object[] { s });
   }
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   /**
    * Empty or null text is ignored.
    */
   private void showToast(final String text) {
      if (text == null || text.length() == 0) {
         return;
      }
      if (this.shortToast == null) {
         this.shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.shortToast != null) {
         this.shortToast.setText(text);
         this.shortToast.show();
      }
   }
   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Ignores every broadcast unless the service is playing this playlist. State changes update the
    * buttons, blinker, seek bar and title and then redraw the list. Position, now-playing text and
    * error broadcasts update the time or title text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!isPlaybackOfPlaylist()) {
            return;
         }
         if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
            intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                case Preparing: {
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
                }
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null && timeCurrentView != null) {
                        titleBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // On stop, the title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null && timeCurrentView != null) {
                        titleBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // A missing position extra counts as 0, which shows as the start of the track.
        if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int intExtra = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                seekBar.setProgress(intExtra);
                setTimeText(TimeFormatter.format(intExtra));
            }
            else {
                int intExtra = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(intExtra));
            }
        }
        else {
            String stringExtra;
            if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and a real title is showing is replaced by an empty string,
                // so a stopped player does not show a stale title.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    stringExtra = "";
                }
                setTrackTitle(stringExtra);
            }
            else {
                if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                    stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED adopt its playlist with repeat OFF and the
    * saved shuffle mode, sync it into the service and redraw. NOT_LOADED starts an expand, SAVED
    * is ignored, and ERROR with ERROR_EXPANDING stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when a service exists and either has
            // no playlist or has one matching the old activity playlist. For example, a service
            // playing another screen's playlist gives false, so that playlist is not replaced.
            final boolean b = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode playlistMode = getPlaylistMode();
            final Playlist currentPlaylist = Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               // After a load the result is written back to the file; the expand path skips this
               // because expandPlaylist already asks the manager to save after expanding.
               savePlaylist();
               if (b) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               if (audioService != null && isPlaybackOfPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                  titleBlinker.start();
               }
            }
         } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals(action)) {
             expandPlaylist();
         } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                 .equals(action)) {
            final boolean b = !(audioService == null || (audioService.getPlaylist() != null
                     && !audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode playlistMode = getPlaylistMode();
            final Playlist currentPlaylist = Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               if (b) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // Progress stops even if the manager returned no playlist.
            stopRefreshProgress();
         }
         else if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
            if (stringExtra != null) {
               final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
               switch (valueOf) {
                 case ERROR_EXPANDING: {
                     stopRefreshProgress();
                     break;
                 }
                 default: {
                     break;
                 }
               }
            }
         }
      }
   }    
   /**
    * Started by the cache connection and cancelled in onStop. It reports whether any cache state
    * changed, and onPostExecute redraws the list only in that case.
    */
   final class CacheSyncTask extends AsyncTask
   {
      // Brings the cache service's per-track states in line with the files on disk and the current playback.
      @Override
      protected final Object doInBackground(Object[] array) {
         final Playlist currentPlaylist = playlist;
         boolean changed = false;
         if (currentPlaylist != null && audioCacheService != null) {
            final boolean cacheEnabled = CachePrefs.isCacheEnabled();
            final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
            if (audioService != null) {
               // currentItem is the empty item when the service is on another playlist, so no
               // track counts as the same and stale playing states get stopped.
               final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
               final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               final int size = playlist.size();
               changed = false;
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem track = playlist.getItem(i);
                  if (track != null) {
                     final String url = track.uri;
                     final boolean sameTrack = track.isSameAs(currentItem);
                     if (audioCacheService.hasItem(url)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(url);
                        // A completed entry is demoted when caching is off or its file is gone. A
                        // downloaded but incomplete entry is marked complete when the file exists,
                        // or reset to NONE otherwise.
                        if (cacheItem.complete) {
                           if (!(cacheEnabled && cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setComplete(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setComplete(url, true);
                           }
                           else {
                              audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only when auto download is enabled and
                        // the track can be downloaded and is not live.
                        if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              audioCacheService.startDownload(track.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameTrack)) {
                           audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves it unchanged and
                     // skips to the next track.
                     if (isCurrentPlaylist && sameTrack) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a bound audio service, only the file checks run, with the same demote and
               // promote rules as above.
               final int size = playlist.size();
               changed = false;
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem track = playlist.getItem(i);
                  if (track != null) {
                     final String url = track.uri;
                     if (audioCacheService.hasItem(url)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(url);
                        if (cacheItem.complete) {
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setComplete(url, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setComplete(url, true);
                           }
                           else {
                              audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            AudioCacheService service = audioCacheService;
         }
         return changed;
      }
      
      @Override
      protected final void onCancelled() {
      }
      
      @Override
      protected final void onPostExecute(Object result) {
         final Boolean changed = (Boolean)result;
         if (!this.isCancelled() && changed && Shoutcastradio_1599840542_6a9d6ccd2c.this.trackList != null) {
            final RecyclerView.Adapter adapter = Shoutcastradio_1599840542_6a9d6ccd2c.this.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
