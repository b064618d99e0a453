/*
 * Lists radio stations in a RecyclerView with play, pause and stop controls, drives playback
 * through a bound AudioService and keeps cache state through a bound AudioCacheService. onCreate
 * either builds a fixed playlist from resource arrays or asks Radio83702_PlaylistManager to load
 * or expand one, and PlaylistManagerReceiver adopts the result. onStart binds both services and
 * registers three local receivers, and onStop releases them again, so the two callbacks must stay
 * paired. The field playlist is shared by the UI handlers, the receivers, the service callbacks
 * and the background CacheSyncTask. Context menu entries lead to track-info dialogs, sharing,
 * permission-gated sound setting and cache actions.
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
 * Radio station list with player controls.
 */
public class Radio83702 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean startupFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent under the key material can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Background color of the music controls, taken from the toolbar swatch.
	private int toolbarColor;

	/**
	 * Reference to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True from the cache service's onServiceConnected until onStop or a disconnect; onStop
	 * unbinds cacheServiceConnection only while this is set.
	 */
	private boolean cacheBound;
	/**
	 * Set in onCreate and used by onStart, onStop and onDestroy to register and unregister the
	 * receivers, so it has to exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A fresh task is created each time the cache service connects; onStop cancels it and drops
	 * the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver field is null while unregistered, which is how onStart avoids registering the
	 * same kind twice and onStop knows what to release.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Dialog stuff
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured from the live view in onSaveInstanceState
	 * and applied again by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts of dialog 2; showTrackInfo fills them, onCreate restores
	 * them from the saved bundle, and onPrepareDialog hides any section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
	 * choose a fetch task, cleared by showTrackInfo or a cancel, and saved as a parcelable so a
	 * recreated screen can start the fetch again.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Fetch task behind dialog 3; cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because isNewHtml may read it from any thread; a live stream whose uri equals this
	 * value is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses between loading the playlist through the manager and building it from resources; it
	 * also gates the save in onStop and the reload in onRestart, and survives recreation in the
	 * saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the audio service are
	 * available; the flag is cleared after that attempt.
	 */
	private boolean autoExpandPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when the item is
	 * removed, so the progress methods never touch a missing item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts it then, and the flag is saved so a recreated screen resumes the
	 * spinner.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
	 * and it is saved so a recreated screen shows the dialog again.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private CacheConnection adSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * share actions pass it to StationNames.getName for their fallback text.
	 */
	int defaultColor = -1;
	/**
	 * Holds the sound type code (1 ringtone, 2 notification, 3 alarm) across a permission round
	 * trip and doubles as the runtime permission request code; -1 means nothing pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position of the row being set as a sound while a permission request is in
	 * flight, or -1.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused, so each new message replaces the text of the same toast
	 * object.
	 */
	private Toast toast = null;

	/**
	 * Tint for the controls and the accent derived from it; both keep this initial value until
	 * applyToolbarColor replaces them.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBound is true while connected; serviceBindRequested is set as soon as bindService is
	 * called, so a second bind is not issued while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * As initialized, the three sound entries are left out of the context menu and the share entry
	 * is offered; onContextItemSelected checks the same flags again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted here, such as those from
	 * showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index passed by the launching intent under AutoPlayTrack, or -1; whichever of the
	 * connection callback and refreshPlaylistView first sees both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text put on the track title view, kept even when the view is missing so
	 * onSaveInstanceState can save it and the receivers can compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Reference to AudioService object once connected.
	 */
	private AudioService audioService;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; its get may yield null,
			// which is why each use below tests audioService first.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateFromService();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// If paused, make sure the current time text is in blink mode.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service already holds the same list, this screen switches to the service's
			// object so both sides share one current index and state; an empty service instead
			// receives this screen's list. Either way auto play is turned off and player type 3 is
			// set, the value every start intent from this screen carries.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					// If the playlists are the same, take the audio service's copy.
					if (playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				} else {
					// The audio service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A requested track wins over the auto-expand case and also clears
				// autoExpandPending, and the early return keeps track 0 from starting too. For
				// example, AutoPlayTrack 4 with a stopped service plays index 4, while a service
				// paused on this same list stays paused and the request is simply dropped.
				if (autoPlayTrack >= 0) {
					// Play the requested track and reset the autoPlayTrack
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
					return;
				}
				if (autoExpandPending) {
					// Play the first track and reset the autoExpandPending flag.
					playTrack(0);
					autoExpandPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects the shared cache file, merges this screen's cache file into it and
	 * only then starts a CacheSyncTask that compares the cache with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio83702_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the activity through this field, so it must be set before execute;
			// doInBackground dereferences it without a check.
			cacheSyncTask.activity = Radio83702.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adSession = null;
		}
	};

	/**
	 * Each tick flips the time text's visibility. The timer starts when playback is paused and
	 * stops on the Preparing, Playing and Stopped broadcasts, which also make the text visible
	 * again, and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so one post from
	 * updateFromService keeps the seek bar and time text moving; once playback stops the chain
	 * ends. A position of -1 means the track is still loading and shows 0:00. The seek bar is only
	 * looked up by the Stopped broadcast and cleared in onStop, so otherwise the second branch
	 * updates the time text alone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						// Show "0:00" while we're loading.
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Only repeat while the audio service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						// Show "0:00" while we're loading.
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Only repeat while the audio service is playing.
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds share text for one item: the title, then any non-empty artist, album and year in
	 * brackets separated by commas. For example title Morning, artist Trio, album Live and no year
	 * gives Morning (Trio, Live). An item without a title falls back to its uri or an empty
	 * string, and a null item passes an empty string; in every case the text is wrapped in the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		StringBuilder textBuilder = new StringBuilder();

		AudioItem track = audioItem;
		String customText = null;

		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String trackTitle = track.title;
				if (hasArtist || hasAlbum || hasYear) {
					textBuilder.append(trackTitle).append(" (");
					if (hasArtist) {
						textBuilder.append(artist);
						if (hasAlbum) {
							textBuilder.append(", ").append(album);
						}
						if (hasYear) {
							textBuilder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						textBuilder.append(album);
						if (hasYear) {
							textBuilder.append(", ").append(year);
						}
					} else {
						if (hasYear) {
							textBuilder.append(year);
						}
					}
					textBuilder.append(")");
				} else {
					textBuilder.append(trackTitle);
				}

				// Remote items also get their uri appended after a space, so the shared text
				// carries the stream address.
				if (track.isRemote()) {
					customText = track.uri;
					if (textBuilder.length() > 0) {
						textBuilder.append(" ");
					}
					textBuilder.append(customText);
				}
			} else {
				customText = track.uri;
				if (customText == null) {
					customText = "";
				}
				textBuilder.append(customText);
			}
		}

		return getString(R.string.listening_to, textBuilder.toString());
	}

	/**
	 * Stores the request in the pending fields before any dialog or system prompt, because the
	 * answer arrives later in onRequestPermissionsResult, which reads them. type 1, 2 and 3 map to
	 * ringtone, notification and alarm and are also passed as the permission request code, with or
	 * without the rationale dialog.
	 */
	private void setRingtoneWithPermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingRingtoneType = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio83702.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio83702.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system advises a rationale, a confirm dialog explains the need first;
				// only its OK button goes on to the system request, and any other answer or a
				// cancel drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int option) {
								switch (option) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio83702.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										// User cancelled, reset the pending actions.
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// User cancelled, reset the pending actions.
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Radio83702.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds; onCreate passes 0 while track info is on screen and 86,400,000 (24 hours)
	 * otherwise. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and a
	 * not-loaded one leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent playlistLoadIntent = new Intent("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.action.LOAD",
				null, Radio83702.this, Radio83702_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
				"Radio83702_playlist.json");
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistLoadIntent);
	}

	/**
	 * Called when a fetch finishes: it clears the task and pending item at once, then posts the
	 * dialog work to the handler so removing progress dialog 3 and showing info dialog 2 happen on
	 * the UI thread. Artist, album and year are emptied so their sections hide, the scroll goes
	 * back to the top, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// counts as "no data". A null result also falls to the title-only branch.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						// Example: item title Station with song title Night Mix becomes Station, a
						// blank line, then Night Mix. The listener block below has five lines:
						// online or offline status, current and unique listeners, peak, maximum
						// and bitrate.
						String newline = System.getProperty("line.separator");
						// Add a blank line between the title and the streaming metadata.
						String title = item.title;
						if (trackInfo.getSongTitle().length() > 0) {
							title += newline + newline + trackInfo.getSongTitle();
						}
						trackInfoTitle = title;
						shoutcast = new StringBuilder().append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(newline)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(newline)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(newline)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
					} else {
						// No shoutcast data.
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then commits it under PLAYLIST_MODE. getPlaylistMode reads that preference before
	 * any playlist, so the stored value decides the next toggle and the mode of lists built later.
	 * A null or empty toast, as the options menu passes, shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Set the new shuffle mode on the various objects where it's kept.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist remotePlaylist = null;
		if (audioService != null) {
			remotePlaylist = audioService.getPlaylist();
		}

		if (remotePlaylist != null) {
			remotePlaylist.shuffleMode = mode;
		}

		// Save the new mode to preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern for repeat: the service is told through its setter, the local playlist field is
	 * updated, and the mode is committed under REPEAT_MODE. The repeat button cycle in onClick
	 * reads the local playlist's value, so that field must be kept in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons share one listener, so the listener must check for BUTTON_POSITIVE; the cancel
	 * listener covers a dismissal that presses no button, such as the back key.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service plays this screen's
	 * own list, play otherwise, so a service busy with another list leaves this screen showing
	 * play. Buttons are looked up lazily because they come from the inflated ViewStub.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int newVisibility;
			if (showPauseButton) {
				newVisibility = View.GONE;
			} else {
				newVisibility = View.VISIBLE;
			}
			playButton.setVisibility(newVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int newVisibility;
			if (showPauseButton) {
				newVisibility = View.VISIBLE;
			} else {
				newVisibility = View.GONE;
			}
			pauseButton.setVisibility(newVisibility);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * for a file at the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String localFilename) {
		return audioCacheService != null && localFilename != null && localFilename.length() > 0
				&& new File(audioCacheService.getFilePath(localFilename)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Used when canWriteSettings is false, which can only happen from Android M on. It saves the
	 * request, and OK opens the system write-settings screen for this package with request code
	 * 50; onActivityResult then checks again and continues into setRingtoneWithPermission with the
	 * saved values.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int option) {
						switch (option) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent startSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								startSettings.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
								startActivityForResult(startSettings, 50);
								break;
							default:
								// User cancelled, reset the pending actions.
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// User cancelled, reset the pending actions.
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when both refer to the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the field playlist to newPlaylist before calling, so this test
				// compares the service's list with the incoming one. Only another copy of
				// the same playlist goes through the index carry-over below.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Repairs the current index: if the service list has none, or its current slot
					// no longer holds the item the service is on, that item is looked up in the
					// new list, first as an item and then by uri. For example, if the service's
					// item is found at 5 in the new list, index 5 is set; if it is not found, the
					// new list's index stays as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied only when the service already had a list;
				// setPlaylist below runs in both cases.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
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

	/**
	 * A color of -1 means no swatch: the text color of the toolbar theme is used, and if that
	 * theme attribute is missing primaryColor keeps its previous value. accentColor is derived
	 * from primaryColor through the same theme, or equals it without one. The play, pause and stop
	 * icons and the title and time texts are then tinted with primaryColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				// Use the toolbar theme color, since no swatch was given.
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			// Use the swatch.
			primaryColor = color;
		}

		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Update color of controls/text
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and telephony for ringtones; each failure shows a long toast and
	 * stops. Passing all of them hands the item, the playlist folder and the RingtoneManager type
	 * to SetRingtoneService. type must be one of the three RingtoneManager types, since the
	 * failure messages use getSoundTypeName, which throws for any other.
	 */
	private void setAsSound(int track, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Radio83702.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(track)) {
				trackItem = playlist.getItem(track);
			}
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(Radio83702.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio83702.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Radio83702.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(Radio83702.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio83702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up once and keeps it; a missing view is skipped, so callers may run
	 * before the controls exist.
	 */
	private void setTimeText(String text) {
		// Set the TextView.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks index as current on the local playlist first, so the service receives a list already
	 * pointing at the track. Nothing is started unless the adapter has an item at index and the
	 * service is known. trackTitleView is cleared because updateFromService only writes the title
	 * while that field is null. If the service is not bound yet, the same play intent is used to
	 * bind, and the connection callback then calls updateFromService.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Start the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio83702.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				Radio83702.this.bindService(intent,
						audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateFromService();
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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
	 * Yields the fixed string radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the contents of the tracks folder.
	 */
	private void expandPlaylist() {
		Intent playlistLoadIntent = new Intent("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.action.EXPAND", null,
				Radio83702.this.getApplicationContext(),
				Radio83702_PlaylistManager.class);

		// The expander holds the asset path, AUTOMATIC expansion, the stored shuffle mode, repeat
		// OFF and the class name as id; its built playlist is handed to the manager through the
		// static setter before the EXPAND intent starts, since the intent carries only resource
		// ids, the file name and the save flag.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Radio83702/radio_playlist_24";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio83702_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass the res ID of the tracklist array to the service
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83702_track_files);
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83702_track_titles);
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83702_track_descriptions);
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83702_track_types);
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
				"Radio83702_playlist.json");
		// Save the expanded playlist once it's ready.
		playlistLoadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistLoadIntent);

		// The refresh spinner keeps running until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. With a playlist and a service present it may start playback: the requested
	 * track, or track 0 when autoExpandPending is set, but only when the service is stopped or
	 * paused on a different list. autoPlayTrack is consumed even when nothing starts, and the
	 * final reset of autoExpandPending is reached only through one of those two branches.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio83702));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// See if we need to start playback of a track.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

				// We can start the playlist if nothing is currently playing,
				// or if we are paused on a different playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch)) {
					// Autoplay the requested track.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoExpandPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch)) {
					// Autoplay the first track of a new playlist.
					playTrack(0);
				}
			} else {
				return;
			}

			autoExpandPending = false;
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes; the scroll position and player state go
	 * to the separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Fallback chain: stored PLAYLIST_MODE, then the local playlist, then the service, then
	 * SEQUENTIAL. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		// The stored preference is used first.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				result = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}

		if (result == null) {
			// Try the local playlist, if non-null.
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				// If null, try the service, if non-null.
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Scrolls to the row stored under listIndex, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			// Restore the list position.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index. It runs from onPause and before a manual
	 * refresh, so refreshPlaylistView can scroll back afterwards.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the current list position and player state.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	/**
	 * True only when the service is known and its playlist counts as the same list as this
	 * screen's; updateFromService and the audio receiver do nothing otherwise.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio83702.this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false, which hides the ringtone entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If this is null for some reason,
		// we'll just assume we have telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view is expanded as the spinner and the deferred flag
	 * is cleared; otherwise the flag is set so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			// Start the progress once the menu item exists.
			progressRunning = true;
		}
	}

	/**
	 * Collapses the spinner if present and always clears the deferred flag, so a later menu build
	 * will not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Refreshes the controls from the service, but only when the service plays this screen's list.
	 * The title is written only when trackTitleView is null, which playTrack and onStop arrange;
	 * the time shows 0:00 for position -1 or when there is no track, and a playing service starts
	 * the one-second progressUpdater chain.
	 */
	private void updateFromService() {
		if (audioService != null) {
			if (!isPlayingCurrentPlaylist()) {
				// Don't update, because we are playing a different playlist.
				return;
			}
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter and then asks the manager
	 * service to save it to Radio83702_playlist.json.
	 */
	private void savePlaylistToFile() {
		Intent playlistSaveIntent = new Intent("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.action.SAVE",
				null, Radio83702.this, Radio83702_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
				"Radio83702_playlist.json");
		Radio83702_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistSaveIntent);
	}

	/**
	 * Negative positions are ignored; any other row starts playback of that index.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The track info entry is added only for a real item, and
	 * the sound and share entries follow their allow flags; an invalid position leaves the menu
	 * empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83702_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83702_activity_title);
		// Configure the play/pause/stop buttons.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The stub is filled with radio_controls, and NO_ID keeps whatever id the inflated
			// root declares in its own layout.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it does not re-measure itself on each change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultIndex(this);
		}

		// restoringTrackInfo is true when the dialog was showing or a fetch was pending; in both
		// cases maxAge below becomes 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

			// A restored title is written to the view right away, before any service connection
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoExpandPending = false;
		boolean managerBusy = Radio83702_PlaylistManager.isLoadingOrExpanding(this);

		// While the manager is not loading or expanding, an expandable list is loaded through it
		// asynchronously; a static list is built from the resource arrays right away.
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83702_track_types,
					R.array.Radio83702_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Don't let a cached playlist go stale while track info is being restored.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				startPlaylistLoad(maxAge);
			} else {
				// If we aren't expandable, we have a static playlist that won't
				// change. Just build it directly.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Radio83702/radio_playlist_24";
				expander = expander.fromResources(this, R.array.Radio83702_track_files,
						R.array.Radio83702_track_titles,
						R.array.Radio83702_track_descriptions,
						R.array.Radio83702_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				// If the service is not bound yet, refreshPlaylistView skips auto play and the
				// connection callback handles it instead.
				refreshPlaylistView();
			}
		} else {
			// After recreation the saved flags are kept; a fresh start derives them from the
			// resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio83702_track_types,
						R.array.Radio83702_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If a playlist is currently expanding, show the progress icon.
			if (Radio83702_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// off. The refresh item is kept only when needRefreshAction is set, and a spinner
		// requested earlier starts now that the item exists; when removed, refreshMenuItem is
		// cleared.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Remove the share menu if necessary.
		if (shareMenuEnabled) {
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
			if (progressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running fetch is cancelled and the service reference dropped; the playlist receiver
		// is released here when onStop kept it registered because no playlist had arrived yet.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		// The scroll row is saved on every pause so restoreScrollPosition can return to it.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep the item whose track info is being fetched.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null) {
				trackInfoScrollY = scrollViewObj.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keys match those read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Both flags guard the bind, so a bind already started by playTrack is not repeated. Receivers
	 * are registered only when null, and onStop unregisters them and nulls them (the playlist
	 * receiver only once a playlist is set), keeping registrations paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			Radio83702.this.bindService(startIntent,
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; onStop unbinds it when cacheBound shows the
		// connection arrived.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// AudioPlayer broadcast receivers.
		if (audioReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track change and
			// error broadcasts from the service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null and this does nothing; once the connection
		// arrives its callback repeats the update.
		updateFromService();
	}

	/**
	 * The playlist is saved only if it is expandable and loaded and the manager is idle. Unbinding
	 * clears both bind flags so the next onStart binds again; the cached views are dropped so they
	 * are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && playlist != null) {
			// Only save if the playlist manager isn't already busy.
			if (!Radio83702_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// Cancelling lets the sync loop stop at its next isCancelled check, and AsyncTask then
		// calls onCancelled instead of onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			Radio83702.this.unbindService(audioServiceConnection);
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
		// While the playlist is still loading, the receiver stays registered so the result is not missed.
		if (playlistReceiver != null && playlist != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing trackTitleView also makes the next updateFromService write the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Start the service.
				if (audioService != null) {
					// Play hands the local list to the service and starts it at the list's current
					// index, or at 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {// Pause the service.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {// Stop the service.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {// Skip backwards.
				// If the current playlist is active, rewind through the service.
				if (isPlayingCurrentPlaylist()) {
					Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(rewindIntent);
				} else {
					// If the playlist is not active, manually move backwards in the playlist.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {// Skip forwards.
				if (isPlayingCurrentPlaylist()) {
					Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(forwardIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads getPlaylistMode, so the stored preference decides the current
				// state even when the playlist holds another value.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// local playlist's mode, or from OFF without a playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						// Switch to single track.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Switch to playlist.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Switch to off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries built by onCreateItemContextMenu carry the row position as item id and the
		// action as group id; an id of -1 goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only the pending item is set here; showing dialog 3 makes
						// onPrepareDialog start the fetch for it.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					// Write access to system settings is obtained first, then storage permission
					// inside setRingtoneWithPermission; groups 2 and 3 follow the same path.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				// Share
				if (shareAllowed) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// The message is the item's now-playing text, with the default station
							// name as the fallback.
							String messageText = buildNowPlayingText(trackItem);
							String message = messageText.length() > 0 ? messageText : getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Radio83702.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio83702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 11:
				// Download, then play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Two distinct request codes from RequestCodes.next keep the play and load
						// PendingIntents apart, since intents that differ only in extras would
						// resolve to the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String track = trackItem.title;

						// The wrapped play intent carries the track index, player type, playlist
						// id, manager action prefix, an optional title and a PendingIntent that
						// loads the saved playlist file.
						Intent nextIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, Radio83702.this, AudioService.class);
						nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
						nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
						if (currentList != null) {
							nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentList.id);
						}
						nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio83702_PlaylistManager.getActionPrefix());
						if (track != null && !track.isEmpty()) {
							nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", track);
						}
						// Add load intent
						Intent loadIntent = Radio83702_PlaylistManager.createLoadIntent(this, "Radio83702_playlist.json");
						nextIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, nextIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the play PendingIntent queues the same
							// work through startService.
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, pendingIntent);
							} else {
								Intent queueIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								queueIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", trackItem.uri);
								queueIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
								queueIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(queueIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Queue download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Group 12 queues a download the same way but without auto play; live
						// streams and non-downloadable items are skipped.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.startDownload(trackItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs a bound cache service; without one the selection is
					// consumed and nothing happens.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Stream or play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause and stop act only when the row is the current track of the list the
					// service is playing, so other rows cannot stop unrelated playback.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Back to the start of the track
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// For the current track the service goes back to the start before the cache
					// entry's progress is reset to 0. For other rows only the cache entry is
					// reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Deleting goes through the bound service when available and through a
						// DELETE intent otherwise.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCache(trackItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when its checks skipped the
		// action.
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields each time it is shown. Artist, album, year,
		// listener block and description each have a heading, a separator line and a text, all
		// shown only when the string is non-empty; an empty title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleObj = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleObj != null) {
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleObj.setText(titleText);
					}
					View artistHeadingObj = trackInfoView.findViewById(R.id.artist_heading);
					View artistTopLineObj = trackInfoView.findViewById(R.id.artist_line);
					TextView artistObj = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingObj != null) {
							artistHeadingObj.setVisibility(View.VISIBLE);
						}
						if (artistTopLineObj != null) {
							artistTopLineObj.setVisibility(View.VISIBLE);
						}
						if (artistObj != null) {
							artistObj.setText(trackInfoArtist);
							artistObj.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingObj != null) {
							artistHeadingObj.setVisibility(View.GONE);
						}
						if (artistTopLineObj != null) {
							artistTopLineObj.setVisibility(View.GONE);
						}
						if (artistObj != null) {
							artistObj.setVisibility(View.GONE);
						}
					}

					View albumHeadingObj = trackInfoView.findViewById(R.id.album_heading);
					View albumTopLineObj = trackInfoView.findViewById(R.id.album_line);
					TextView albumObj = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingObj != null) {
							albumHeadingObj.setVisibility(View.VISIBLE);
						}
						if (albumTopLineObj != null) {
							albumTopLineObj.setVisibility(View.VISIBLE);
						}
						if (albumObj != null) {
							albumObj.setText(trackInfoAlbum);
							albumObj.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingObj != null) {
							albumHeadingObj.setVisibility(View.GONE);
						}
						if (albumTopLineObj != null) {
							albumTopLineObj.setVisibility(View.GONE);
						}
						if (albumObj != null) {
							albumObj.setVisibility(View.GONE);
						}
					}

					View yearHeadingObj = trackInfoView.findViewById(R.id.year_heading);
					View yearTopLineObj = trackInfoView.findViewById(R.id.year_line);
					TextView yearObj = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingObj != null) {
							yearHeadingObj.setVisibility(View.VISIBLE);
						}
						if (yearTopLineObj != null) {
							yearTopLineObj.setVisibility(View.VISIBLE);
						}
						if (yearObj != null) {
							yearObj.setText(trackInfoYear);
							yearObj.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingObj != null) {
							yearHeadingObj.setVisibility(View.GONE);
						}
						if (yearTopLineObj != null) {
							yearTopLineObj.setVisibility(View.GONE);
						}
						if (yearObj != null) {
							yearObj.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingObj = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastTopLineObj = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastObj = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingObj != null) {
							shoutcastHeadingObj.setVisibility(View.VISIBLE);
						}
						if (shoutcastTopLineObj != null) {
							shoutcastTopLineObj.setVisibility(View.VISIBLE);
						}
						if (shoutcastObj != null) {
							shoutcastObj.setText(trackInfoShoutcast);
							shoutcastObj.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingObj != null) {
							shoutcastHeadingObj.setVisibility(View.GONE);
						}
						if (shoutcastTopLineObj != null) {
							shoutcastTopLineObj.setVisibility(View.GONE);
						}
						if (shoutcastObj != null) {
							shoutcastObj.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingObj = trackInfoView.findViewById(R.id.description_heading);
					View descriptionTopLineObj = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionObj = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingObj != null) {
							descriptionHeadingObj.setVisibility(View.VISIBLE);
						}
						if (descriptionTopLineObj != null) {
							descriptionTopLineObj.setVisibility(View.VISIBLE);
						}
						if (descriptionObj != null) {
							descriptionObj.setText(trackInfoDescription);
							descriptionObj.setVisibility(View.VISIBLE);

							// Restore the region that is scrolled.
							final ScrollView scrollViewObj = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollViewObj != null) {
								// Posting delays the scroll until after the dialog's pending
								// layout, when the description has a height to scroll through.
								scrollViewObj.post(new Runnable() {
									@Override
									public final void run() {
										scrollViewObj.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingObj != null) {
							descriptionHeadingObj.setVisibility(View.GONE);
						}
						if (descriptionTopLineObj != null) {
							descriptionTopLineObj.setVisibility(View.GONE);
						}
						if (descriptionObj != null) {
							descriptionObj.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch, so each time the progress dialog is shown a new
			// task begins for pendingTrackItem.
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				final AudioItem item = audioItem;
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not queried. The info dialog
					// opens at once with TrackInfo2.empty(), which leaves the listener section
					// empty.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83702$ShowTrackInfoResultListener(Radio83702.this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new Radio83702$ShowTrackInfoCallback(Radio83702.this, item);
					// Asset items are opened from the app's assets, inside the playlist folder
					// when one is set; a missing asset closes the progress dialog and clears the
					// fetch state.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = item.uri;
							String trackFolder = playlist != null ? playlist.folder : null;
							if (trackFolder != null && !"".equals(trackFolder)) {
								filename = trackFolder + "/" + filename;
							}
							AssetFileDescriptor asset = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[]{asset});
						} catch (IOException e) {
							// Asset doesn't exist
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Any other item is fetched from its uri by RemoteInfoTask; both asset and
						// remote paths report through the Radio83702$ShowTrackInfoCallback built
						// above.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing pending the progress dialog is removed through the handler, so the
				// removal runs after this preparation finishes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children; OK and cancel both clear
				// showingTrackInfo so the dialog is not restored after recreation.
				dialog = new AlertDialog.Builder(Radio83702.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				// Progress dialog shown while fetching track info.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
				// creates it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled false lets the base class also see the item; the shuffle items always pass
		// through after changing the mode, and the repeat items pass through only without a
		// playlist.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio83702.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String textToShare = "";
				// For audio, we want now playing text.
				if (audioService != null && audioService.hasTrack()) {
					// Share text comes from the service's now-playing text when it has a track,
					// skipping an empty or no_track value and adding the uri of a remote item;
					// otherwise from the local current item; otherwise a generic message with the
					// default station name.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = buildNowPlayingText(playlist.getCurrentItem());
				}
				// If we have no custom text to share, use a generic message.
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(sendIntent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding so the rebuilt list can return to it.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed: a manager status of EXPANDED runs the expander
		// again, SAVED reloads the file with a 24-hour maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio83702_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 50 returns from the write-settings screen; with access granted the saved
			// sound request continues, otherwise it is dropped. The base class sees every result.
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
		// A swatch of -1 leaves the control background unchanged; the theme color is always passed
		// on, where -1 again means the toolbar theme decides.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(themeColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by setRingtoneWithPermission; an empty
		// grantResults array means the request was cancelled. The pending fields are cleared
		// afterwards for every code.
		switch (requestCode) {
			case 1: {
				// RINGTONE
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// NOTIFICATION
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// ALARM
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Applies the audio service's local broadcasts to the controls, but only while the service
	 * plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts for other playlists.
				return;
			}
			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// The state extra holds the name of a PlaybackState constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// Preparing shows the new now-playing text and the pause button, stops
					// blinking and resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// Reset progress bar and elapsed time.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateFromService restarts the progress chain for the new playback.
						updateFromService();
						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							// Make sure to show the time elapsed if we were using the blinker.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Update the list for the current track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Rows are redrawn after every state change so the adapter can reflect the new
				// playback state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// No seekbar, just set the time text.
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title is not
				// already no_track, incoming text is replaced by an empty title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// If we're stopped, clear the text.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded list is adopted, a missing file triggers
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistsMatch is computed before the field changes, so it compares the
				// service's list, or its absence, with the old local list; a service with no list
				// counts as a match.
				boolean playlistsMatch = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the playlist from the manager.
				Playlist playlist2 = Radio83702_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					// The playlist was successfully loaded! Refresh the adapter.
					playlist = playlist2;
					// The adopted list gets repeat OFF and the stored shuffle mode, is synced with
					// the service, shown, and saved back to its file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylistToFile();

					if (playlistsMatch) {
						// Update the running audio service with the new playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the button controls.
					updateFromService();
					// As in the connection callback, a paused service starts the blinking time
					// text again.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist does not exist, run the expander.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the playlist from the manager.
				Playlist playlist2 = Radio83702_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					// The playlist was successfully expanded! Refresh the adapter.
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playlistsMatch) {
						// Update the running audio service with the new playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is stopped even when the manager returned no playlist; unlike the
				// loaded case, the expanded list is not saved here.
				stopRefreshProgress();
			} else if ("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.Radio83702.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING is acted on; a status name that matches no constant
					// makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Synchronizes the audio cache state with the items of the current playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Set by the cache connection before execute; the background work reads the activity's
		 * fields directly through it.
		 */
		Radio83702 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean result = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean copiesMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = copiesMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String filename = item.uri;

							boolean current = item.isSameAs(audioItem);

							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								// Completeness rules: a complete entry whose file is missing, or
								// with caching disabled, becomes incomplete; a DOWNLOADED entry
								// not yet complete becomes complete when the file exists and
								// otherwise returns to NONE.
								if (cacheItem.complete) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										// The cached file is gone.
										activity.audioCacheService.setComplete(filename, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(filename, true);
									} else {
										activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState downloadState = cacheItem.state;
								// With auto download on, a QUEUED downloadable non-live item
								// starts downloading; a PLAYING or STREAMING entry that is not the
								// service's current item becomes STOPPED.
								if (downloadAllowed && downloadState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
									if (!copiesMatch || !current) {
										// Only the current item may stay playing/streaming.
										activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Sync the current item with the playback state.
							if (copiesMatch && current) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(filename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completeness rules apply; playback states are
					// left untouched.
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String filename = item.uri;
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								if (cacheItem.complete) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										// The cached file is gone.
										activity.audioCacheService.setComplete(filename, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(filename, true);
									} else {
										activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the UI thread; the rows are redrawn only when something changed and the task
			// was not cancelled.
			Boolean result = (Boolean) object;
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
