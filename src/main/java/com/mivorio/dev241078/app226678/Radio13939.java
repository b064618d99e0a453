/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives an
 * AudioService and an AudioCacheService that it binds in onStart and releases in onStop. onCreate
 * either builds the playlist at once from resource arrays or asks Radio13939_PlaylistManager to
 * load or expand it; in the second case PlaylistManagerReceiver installs the result in the adapter
 * and the service. AudioServiceReceiver turns playback broadcasts into title, time, seek bar and
 * button changes while the service plays this activity's playlist. Row context menus set sounds
 * after a permission chain, share, fetch track info through dialogs 3 and 2, and control cache
 * downloads. CacheSyncTask reconciles cache entries after the cache service connects.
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
 * Passed as all three listeners to PlaylistAdapter in refreshList. Row clicks come to onItemClick,
 * row context menus come to onCreateItemContextMenu, and the control buttons wired in onCreate
 * come to onClick.
 */
public class Radio13939 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady only when the swatch is not -1, and then used as the
	 * background of the music_controls layout.
	 */
	private int toolbarColor;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
	 * and the receivers compare it with the no_track string before blanking the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Playlist playlist;
	/**
	 * Permission request in progress: 1, 2 or 3 select ringtone, notification or alarm sound, and
	 * -1 means none. Together with pendingTrackIndex it carries the chosen row across the
	 * rationale dialog, the write-settings screen and the runtime permission result.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retained;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * Starting tint. applyToolbarColors replaces it from the toolbar theme or the swatch color,
	 * and keeps it when the theme attribute resolves to 0.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorDark = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected. bindPending stops onStart and playTrack from
	 * calling bindService again while a bind is in flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped on every BlinkTimer tick; the next tick shows the time view when it is true and
	 * hides it when it is false.
	 */
	private boolean textBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * needsAutoPlay asks for row 0 to start once the list and the service are ready.
	 * autoPlayTrack, read from the "AutoPlayTrack" extra, names a specific row and wins over it.
	 * refreshList or onServiceConnected consumes both and resets them, so each request fires once.
	 */
	private boolean needsAutoPlay;
	private int lastRotation = -1;
	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
	/**
	 * Remembers a progress request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays it, and it is saved across recreation as "StartProgressWhenActionReady".
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;

	private CacheConnection cacheLoader;

	/**
	 * Started in the cache connection callback and cancelled in onStop, so the background scan
	 * does not run on after the activity stops.
	 */
	private CacheSyncTask cacheTask;

	private boolean cacheBound;

	private AudioCacheService cacheService;

	/**
	 * Root of the content of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
	 * onSaveInstanceState search it. The trackInfo fields below hold the text for that dialog and
	 * are saved and restored with the instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a fetch interrupted
	 * by recreation starts again when dialog 3 is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch running for pendingItem; it is cancelled when dialog 3 is cancelled or in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last stream whose info query reported an error. isNewHtml uses it to skip
	 * querying that stream again and to show only its title.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be shown. Its OK button and cancel both clear it, and
	 * onSaveInstanceState checks it before recording the dialog's scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * Index passed to StationNames for the fallback share text; it stays -1 until onCreate fills
	 * in the default index.
	 */
	int themeId = -1;

	/**
	 * Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. With a title,
	 * whichever of album, artist and year are present follow in brackets, joined by ", ", and a
	 * remote item then gets a space and its uri. Without a title the uri alone is used, and a null
	 * item wraps the empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String trackText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", empty album, artist "Band" and year "1999" give "Song
				// (Band, 1999)". A title with none of the three stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					String s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
					title = s;
				}
				// Appended after the bracket part too, so a remote item reads "Song (Band)", a
				// space, and then its uri.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				trackText = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Stores the request first, because every later step reads it from the fields. Without the
	 * storage permission it either explains and asks through showConfirmDialog or asks directly.
	 * The type doubles as the request code, so onRequestPermissionsResult gets 1, 2 or 3 back.
	 * With the permission already granted it sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored type, which matches the cases
									// in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(
											Radio13939.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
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
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Types other than 1, 2 and 3 set nothing, but the pending state is still cleared
			// below.
			int ringtoneType;
			switch (type) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setAsMediaSound(pendingTrackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setAsMediaSound(pendingTrackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setAsMediaSound(pendingTrackIndex, ringtoneType);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read "Radio13939_playlist.json" and passes maxAge as
	 * the MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.action.LOAD");
		intent.setClass(this, Radio13939_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13939_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ends a fetch started for dialog 3 and shows its result in dialog 2. The dialog work goes
	 * through the handler, so a task callback can call this as well as the IOException path in
	 * onPrepareDialog. A null or TrackInfo2.empty() metadata shows the item title alone.
	 */
	void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFromStream(item, metadata);
					// The dialog shows new content, so it opens at the top instead of at a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
	 * the same object after onServiceConnected, and stores it as "PLAYLIST_MODE". getPlaylistMode
	 * reads that value first, so the choice also applies to later loads and expansions.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playbackOrder;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				// commit writes synchronously, so getPlaylistMode sees the new value straight
				// away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaybackOrder: the service gets the mode through setRepeatMode, the
	 * activity's playlist gets the field, and the mode is stored as "REPEAT_MODE". A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTrackInfoFromStream(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by reference. That shared instance is treated like
		// null: only the item title is shown and the metadata rows are hidden.
		if (metadata != null && metadata != TrackInfo2.empty()) {
			// Example: item title "Station" with song "Tune" gives "Station", two line separators,
			// then "Tune". An empty song title leaves just "Station".
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Builds five lines: online or offline from status (any nonzero value counts as
			// online), current and unique listeners, peak, maximum and bitrate, each formatted by
			// a string resource.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so onPrepareDialog hides those rows for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant. Back or a
	 * touch outside goes to onCancel instead, so callers must handle both to reset their state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows exactly one of play and pause. A playing flag counts only while the service plays this
	 * activity's playlist, so a service busy with another list leaves play visible.
	 */
	private void updateControlButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the file at the path the service gives for that name. CacheSyncTask calls it from its
	 * background loop.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri and the last failed uri
	 * both give false, which sends onPrepareDialog straight to showing the item's title.
	 */
	private boolean isNewHtml(String uri) {
		if (uri != null && !uri.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the system screen for changing system settings with request code 50. onActivityResult
	 * picks that up and, if the app may now write settings, continues with
	 * requestStoragePermission for the stored type and row.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
							startActivityForResult(intent, 50);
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

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very playlist object, the index is left alone
				// and only the state is copied. Any other list that is not the
				// same playlist returns here, leaving the service untouched.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index when the item at it still equals the item being
					// played. Otherwise it looks for that item in the new list, first by item and
					// then by uri. Example: the service sits at 4 but plays the item now at 2 in
					// the new list, so the new list's index becomes 2. With no current item the
					// index is -1.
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
					// An index that is not valid for the new list leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state in both the same-object case and the matched
				// case.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which hands it the new one outright.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast and changes its text instead of creating a Toast for each message; null or
	 * empty messages are ignored.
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
	 * Picks the tint and applies it to the play, pause and stop icons and to the title and time
	 * texts. A toolbarColor of -1 means take the text color of the toolbar theme; if that theme
	 * attribute resolves to 0, the previous accentColor is kept.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = toolbarColor;
			}
		} else {
			accentColor = toolbarColor;
		}
		// accentColorDark starts equal to accentColor and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColorDark = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView t = (ImageView) this.findViewById(R.id.play);
		if (t != null) {
			t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		t = (ImageView) this.findViewById(R.id.pause);
		if (t != null) {
			t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		t = (ImageView) this.findViewById(R.id.stop);
		if (t != null) {
			t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, a valid row and
	 * a non-null item, that the item is not a live stream, and that the device has telephony for
	 * the ringtone type. Each failed check ends in a long toast. When every check passes, it
	 * starts SetRingtoneService with the item, the playlist folder and the ringtone type.
	 */
	private void setAsMediaSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service does the work; its RINGTONE_SET and ERROR broadcasts reach
						// SetRingtoneReceiver, which onStart registers.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current time display
	 */
	private void setCurrentTimeText(String text) {
		// Looked up lazily because the controls come from a ViewStub. With no time_current view in
		// the layout the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the row, then asks the service to play it through a start-service intent carrying
	 * TRACK_INDEX. The item is read from the adapter, so refreshList must have installed one
	 * first. Without a service reference nothing is sent, and a null item only selects the row.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes updateNowPlayingUi set the title again,
				// because it does so only when trackTitleView is null.
				trackTitleView = null;
				// After onStop the service reference survives but the binding does not, so this
				// binds again and lets onServiceConnected refresh the UI. While still bound, the
				// UI is refreshed here.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Also stores the text in statusText, which is the value onSaveInstanceState writes.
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

	/**
	 * Gives the readable name used in toast texts. Every caller in this class passes one of the
	 * three RingtoneManager types, and any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int r;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			r = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			r = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			r = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(r);
	}

	/**
	 * Sends EXPAND to the manager with the resource array ids for files, titles, descriptions and
	 * track types, and asks it to save afterwards. The base playlist built from the asset path is
	 * set on the manager before the intent goes out. The progress animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.action.EXPAND");
		expandIntent.setClass(getApplicationContext(), Radio13939_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.assetPath = "Radio13939/radio_playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle comes from the stored preference, while repeat is reset to OFF on every
		// expansion.
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio13939_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio13939_track_files);
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio13939_track_titles);
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio13939_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio13939_track_types);
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13939_playlist.json");
		expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgressAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll row. With a service reference it also runs a pending autoplay, but only
	 * when the service is stopped or is paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13939);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean playing = false;
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playing = playlist.isSamePlaylist(servicePlaylist);
				// Example: autoPlayTrack 5 with the service paused on this same playlist plays
				// nothing, yet autoPlayTrack still drops to -1, so the request is not retried.
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsAutoPlay) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playing = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so needsAutoPlay is left untouched.
				return;
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Mode 0 is a private file. setPlaybackOrder, setRepeatMode and getPlaylistMode share it; it
	 * is separate from the activity's own getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
	}

	/**
	 * Order of preference: the stored "PLAYLIST_MODE" name, then the playlist's mode, then the
	 * service's mode, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Scrolls to the "listIndex" row that saveListState wrote, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			final int selectedIndex = sp.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, for example in an empty list, row 0 is stored.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and the current index go into the same
						// preferences file as the scroll row.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The blink may have left the time hidden, so it is made visible again after stopping. Nothing
	 * happens while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when there is both a service and a playlist and the service's playlist matches
	 * this one. The receivers, the controls and the now-playing updates use it as their gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before Android M there is no runtime check for this right, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		final boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
	 * without a phone radio, which hides the ringtone menu entry and blocks the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * On connect it takes the service, marks it bound, refreshes the now-playing UI and blinks a
	 * paused time. Then it shares playlists: the service's list replaces this one when they match,
	 * this one goes to the service when the service has none or an empty one, and a different
	 * non-empty service list is left alone. Any pending autoplay runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity and the service hold the same Playlist object, so
						// index and mode changes made through one are seen by the other.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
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
				// Unlike refreshList, the needsAutoPlay branch below plays row 0 without checking
				// whether the service is busy.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * After binding, switches the service to "audio_cache.dat" and merges "Radio13939_cache.dat"
	 * into it before the scan starts, so CacheSyncTask sees the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio13939_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio13939.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Tick body used while paused. Starting from textBlinkVisible false, the first tick hides the
	 * time and the next one shows it again; stopBlinking restores visibility.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Handles local broadcasts from the audio service. Every action is dropped unless the service
	 * plays this activity's playlist, so broadcasts about another list never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws for an unknown name and throws NullPointerException when the extra is
				// missing.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing and Playing show pause, while Stopped and Paused show play; only
				// Paused starts the blinking time.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					stopBlinking();
					// onStop clears seekBar and resetSeekBar finds it again, so it can be null
					// here.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updateControlButtons(false);
					stopBlinking();
					// Stopped blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updateControlButtons(true);
					stopBlinking();
					break;
				case Paused:
					updateControlButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so their play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
				// The same SEEK_POSITION value drives both the seek bar progress and the formatted
				// time text; without a seek bar only the text changes.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is replaced by "" while the service
				// is stopped and the title is not no_track, so a stopped player keeps a blank
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it was.
				final String reason = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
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
			final String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both install the manager's current
	 * playlist with repeat OFF and the stored shuffle mode, sync it into the service and refresh
	 * the list. When the service had no playlist or the same one, they also hand it over.
	 * NOT_LOADED falls back to expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow is computed before playlist is replaced, so it compares the service with
				// the previous list. It stays false without a service, which keeps the later
				// audioService calls from running on null.
				boolean playNow = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playNow = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode lastShuffleMode = getPlaylistMode();

				Playlist expanded = Radio13939_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Only a loaded list is saved here, because the expand request already asked
					// the manager to save after expanding.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNow = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playNow = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode lastShuffleMode = getPlaylistMode();

				Playlist expanded = Radio13939_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager had no playlist, so the spinner always ends on
				// EXPANDED.
				stopProgressAnimation();
			} else if ("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant, and
					// a missing name is ignored. Only ERROR_EXPANDING stops the progress
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						stopProgressAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view once the menu exists. Before that it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu checks.
	 */
	private void startProgressAnimation() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}
		startProgressWhenReady = showProgress;
	}

	private void stopProgressAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is refreshed only when
	 * trackTitleView is null, and a position of -1 shows "0:00". A playing service starts
	 * progressUpdater one second later.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getPosition();
				String timeText;
				if (seekPosition != -1) {
					timeText = TimeFormatter.format(seekPosition);
				} else {
					timeText = "0:00";
				}

				setCurrentTimeText(timeText);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent names only the file, so the playlist goes to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.action.SAVE");
		saveIntent.setClass(this, Radio13939_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13939_playlist.json");
		Radio13939_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * While the service plays, reads its position once a second and updates the seek bar and the
	 * time, or only the time when no seek bar is cached. It reposts itself on whichever view
	 * exists and stops once the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						final String timeText = TimeFormatter.format(seekPosition);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(seekPosition);
						final String timeText = "0:00";
						setCurrentTimeText(timeText);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						final String timeText = TimeFormatter.format(seekPosition);
						setCurrentTimeText(timeText);
					} else {
						final String timeText = "0:00";
						setCurrentTimeText(timeText);
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the command and the item id the row, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. With the fields as
	 * initialised, only track info (for a non-null item) and share are added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtones also need telephony, so this entry is absent on devices without a
				// phone radio.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio13939_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from the write-settings screen. If writing is now allowed and a row is still
	 * pending, the flow continues to the storage permission; otherwise the pending request is
	 * dropped. Other codes go only to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				boolean again = pendingPermissionType != -1 && pendingTrackIndex != -1;
				if (again) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its current row, or row 0 without a
	 * playlist. Prev and next go to the service while it plays this list; otherwise they only move
	 * the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the next tap switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// A missing playlist or mode is treated as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				break;
			}
		}
	}

	/**
	 * The item id is the row index and the group id is the command; an id of -1 means the item is
	 * not a row item. Groups handled here return true, and anything else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean activityFilledContextMenu = true;
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm first need the system-settings right and then the
			// storage permission; the type number carries through both requests.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Share builds the text with buildListeningText, uses the station name when that text
			// comes out empty, and sends it as plain text.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackText = buildListeningText(audioItem);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
										StationNames.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Track info parks the item in pendingItem and shows dialog 3; onPrepareDialog then
			// starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download then play. A PLAY intent for AudioService carries the row, the player type,
			// the playlist id, the manager prefix, the title and a PendingIntent that reloads the
			// playlist file. It is wrapped in a PendingIntent and given to the cache as the
			// autoplay action. A bound cache service gets it directly; otherwise the cache service
			// is started with a DOWNLOAD intent. Live streams and items that cannot be downloaded
			// are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String currentTitle = audioItem.title;
							final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
									null, this, AudioService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
							downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
									Radio13939_PlaylistManager.getActionPrefix());
							if (currentTitle != null && !currentTitle.isEmpty()) {
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", currentTitle);
							}
							final Intent loadIntent = Radio13939_PlaylistManager.createLoadIntent(this,
									"Radio13939_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0);
							downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							PendingIntent pendingDownloadIntent = PendingIntent.getService(this, requestCode,
									downloadIntent, 0);
							if (pendingDownloadIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true,
											pendingDownloadIntent);
								} else {
									final Intent cacheIntent = new Intent(
											"com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
											pendingDownloadIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Download without playing, either through the bound service or through a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final Intent downloadIntent;

							if (cacheService == null) {
								downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.startDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			// Cancel works only with a bound cache service; there is no intent fallback.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, stop and reset act on the service only when the row is the service's current
			// row in this same playlist.
			case 16:
				if (audioService != null && playlist != null) {
					boolean canControl = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						canControl = playlist.isCurrentIndex(index);
					}
					if (canControl) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean canControl = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						canControl = playlist.isCurrentIndex(index);
					}
					if (canControl) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current row, the service position and the cache progress are both reset. For
			// other rows only the cache progress is reset, and only with a bound cache. The list
			// is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean canControl = false;
					boolean needsRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						canControl = playlist.isCurrentIndex(index);
					}
					if (canControl) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needsRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						needsRefresh = true;
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						final Intent deleteIntent;
						if (cacheService == null) {
							deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				activityFilledContextMenu = false;
				break;
			}
		} else {
			activityFilledContextMenu = false;
		}
		boolean handledContextItem = activityFilledContextMenu || super.onContextItemSelected(item);
		return handledContextItem;
	}

	/**
	 * Inflates the controls into the music_controls stub, wires play, pause and stop, and sets up
	 * the list. It restores dialog and title state and reads the autoplay row. It then gets the
	 * playlist: built synchronously when the list is not expandable, requested from the manager
	 * when it is, or left to a load already running. Finally it sets the volume stream, loads the
	 * content ad, records the rotation and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// The toolbar will always be set to this one specified activity title
		setToolbarTitle(R.string.Radio13939_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			vs.setInflatedId(-1);
			View inflated = vs.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		boolean startExpanding = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info fetch was interrupted; it forces a load with
			// max age 0 below.
			if (pendingItem != null) {
				startExpanding = true;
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
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;
		// If the manager is not loading or expanding, an expandable playlist is loaded asynchronously and
		// arrives by broadcast. Any other playlist is built synchronously from the resource arrays
		// and shown at once.
		if (!Radio13939_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio13939_track_types,
					R.array.Radio13939_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when the track info dialog was open or a fetch was pending.
				// Otherwise it is 86400000 milliseconds, which is 24 hours.
				startPlaylistLoad(showingTrackInfo || startExpanding ? 0L : 86400000L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.assetPath = "Radio13939/radio_playlist_3";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio13939_track_files,
						R.array.Radio13939_track_titles,
						R.array.Radio13939_track_descriptions,
						R.array.Radio13939_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// While the manager is busy, expandability is worked out only on a fresh start, and
			// after recreation the saved flags stand. The result still arrives through the
			// receiver that onStart registers.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio13939_track_types,
						R.array.Radio13939_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio13939_PlaylistManager.isExpanding(this)) {
				startProgressAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress box for a track info fetch; cancelling it cancels
	 * infoTask and removes the dialog, so the next showDialog builds a new one. Dialog 2 shows
	 * trackInfoView. Its OK and its cancel both clear showingTrackInfo, so the dialog is not shown
	 * again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is shown as an action when there is room. The refresh item is kept, and a
	 * deferred progress animation started, only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgressAnimation();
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
	 * Cancels a running fetch and drops the service reference. The playlist receiver is
	 * unregistered here because onStop keeps it while no playlist has arrived.
	 */
	@Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		blinkTask.stop();
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist, while shuffle items are applied and still passed to the
	 * superclass. Share uses the service's now-playing text plus the uri of a remote item, or else
	 * the playlist's current item, or else the station name. Refresh saves the scroll row and
	 * starts an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean commandHandled;
		switch (item.getItemId()) {
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			commandHandled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				commandHandled = true;
			} else {
				commandHandled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				commandHandled = true;
			} else {
				commandHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				commandHandled = true;
			} else {
				commandHandled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			commandHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			commandHandled = false;
			break;
		case R.id.share: {
			String trackText = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0
						&& !currentTrack.equals(getString(R.string.no_track))) {
					trackText += getString(R.string.listening_to, currentTrack);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += audioItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackText = buildListeningText(audioItem);
			}
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, StationNames.getName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
			commandHandled = true;
			break;
		}
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			commandHandled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			commandHandled = true;
			break;
		default:
			commandHandled = false;
			break;
		}
		if (!commandHandled) {
			commandHandled = super.onOptionsItemSelected(item);
		}
		return commandHandled;
	}

	/**
	 * Saves the scroll row, the playback state and the current index each time the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retained = false;
	}

	/**
	 * For dialog 3, starts the fetch for pendingItem: stream metadata for live streams not
	 * recorded in lastBadHtml, tag info from an asset file descriptor for assets, and
	 * RemoteInfoTask for other uris. For dialog 2, fills trackInfoView from the trackInfo fields
	 * and hides each row whose text is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 3: {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 metadata) {
								showStreamInfo(item, metadata);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only the uri is recorded here, so isNewHtml skips this stream
								// next time.
								lastBadHtml = url;
							}
						});
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						// A stream that failed before is not queried again; the dialog shows its
						// title with the metadata rows hidden.
						showStreamInfo(item, TrackInfo2.empty());
					}
					break;
				}
				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								// An empty or missing tag title falls back to the item title, and
								// a null info leaves album, artist and year empty.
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
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
						// empty folder uses the uri as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						// An asset that cannot be opened ends the fetch and shows the item's title
						// alone.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showStreamInfo(item, null);
								}
							});
						}
					}
					break;
				}
				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				infoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
			} else if (handler != null) {
				// There is no item to fetch, so the progress dialog is removed again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each row has a heading, a divider line and a text, and all three are shown
				// together or set GONE together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * The request code is the type set in requestStoragePermission. Only the first result is
	 * checked because a single permission is requested, and an empty array means the request was
	 * cancelled. The pending state is cleared for every code, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int rt = RingtoneManager.TYPE_RINGTONE;
				setAsMediaSound(pendingTrackIndex, rt);
			}
		}
		break;
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int rt = RingtoneManager.TYPE_NOTIFICATION;
				setAsMediaSound(pendingTrackIndex, rt);
			}
		}
		break;
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int rt = RingtoneManager.TYPE_ALARM;
				setAsMediaSound(pendingTrackIndex, rt);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Load up the playlist that was saved in onStop
		if (playlistExpandable) {
			// Reloads state only for expandable playlists: EXPANDED runs the expansion again,
			// SAVED loads the file with a 24-hour max age, and any other status does nothing.
			AdManager.refresh();
			PlaylistStatus status = Radio13939_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog and title state that onCreate reads back. The scroll offset is read from
	 * the live scroll view only while dialog 2 is showing; otherwise the key is not written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
	 * and registers whichever of the three local receivers are null. The playlist receiver can
	 * survive onStop, and the null check keeps it from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			final Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start; onStop unbinds it when cacheBound was set.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter plManagerFilter = new IntentFilter(
					"com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.ERROR");
			plManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, plManagerFilter);
			}
		}
		// Runs before the new bind connects, so on a first start, with no service yet, it does
		// nothing.
		updateNowPlayingUi();
	}

	/**
	 * The playlist is saved only if expandable, loaded and not already being saved or expanded, so
	 * onRestart can reload it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist for later reloading
		if (playlistExpandable && playlist != null && !Radio13939_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the cache scan from carrying on against the stopped activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Disconnect from the service
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		// Dropping the cached views makes the next updates look them up again. A null
		// trackTitleView also lets updateNowPlayingUi set the title.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so the spinner does not restart when the menu is
		// rebuilt.
		stopProgressAnimation();
	}

	/**
	 * A swatch of -1 keeps the controls background as it is. compatibleColor goes on to
	 * applyToolbarColors, where -1 means take the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int compatibleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(compatibleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev241078.app226678.R.layout.audio_main);
	}

	/**
	 * Reconciles the cache entry of every playlist row with the files on disk and, when a service
	 * is present, with its playback. It reads the activity's fields directly from the background
	 * thread and returns whether any entry changed; onPostExecute turns that into one list
	 * refresh.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio13939 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the service's playlist the current item is AudioItem.empty(), and
					// the onCurrentPlaylist checks below keep any row from being marked as
					// playing.
					AudioItem currentAudioItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							boolean isPlayingAudioItem = audioItem.isSameAs(currentAudioItem);
							boolean isCached = activity.cacheService.isCached(uri);
							if (isCached) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.complete) {
									// With the cache disabled, hasCache is false, so every
									// complete entry is marked incomplete. Example: a complete
									// entry with the cache enabled but its file missing gets
									// setComplete false and a refresh.
									boolean hasCache = cacheEnabled && activity.isCacheFilePresent(item.fileName);
									if (!hasCache) {
										activity.cacheService.setComplete(uri, false);
										needsRefresh = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry becomes complete when its file exists and
									// falls back to NONE when it does not.
									boolean hasCache = cacheEnabled && activity.isCacheFilePresent(item.fileName);
									if (hasCache) {
										activity.cacheService.setComplete(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								final CacheItem.CacheState state = item.state;
								// A QUEUED entry starts downloading only when auto download is on
								// and the item is downloadable and not a live stream.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										final String fromUri = audioItem.uri;
										activity.cacheService.startDownload(fromUri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!onCurrentPlaylist || !isPlayingAudioItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item is reset to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}
							if (onCurrentPlaylist) {
								if (isPlayingAudioItem) {
									final CacheItem.CacheState st;
									// The current item's entry mirrors the service: STREAMING or
									// PLAYING while it plays and PAUSED while it is paused. A
									// stopped service leaves the entry as it was.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											st = CacheItem.CacheState.STREAMING;
										} else {
											st = CacheItem.CacheState.PLAYING;
										}
										activity.cacheService.setState(uri, st);
										needsRefresh = true;
									} else if (activity.audioService.isPaused()) {
										st = CacheItem.CacheState.PAUSED;
										activity.cacheService.setState(uri, st);
										needsRefresh = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only file presence is checked. The continue statements
					// skip entries that need no change, so needsRefresh is set only after an
					// update.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							boolean isCached = activity.cacheService.isCached(uri);
							if (isCached) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.complete) {
									boolean hasCache = cacheEnabled && activity.isCacheFilePresent(item.fileName);
									if (hasCache) {
										continue;
									}
									activity.cacheService.setComplete(uri, false);
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache = cacheEnabled && activity.isCacheFilePresent(item.fileName);
									if (hasCache) {
										activity.cacheService.setComplete(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								needsRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService target = activity.cacheService;
			}
			return needsRefresh;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean needsRefresh = (Boolean) result;
			// A cancelled task leaves the list alone.
			if (!isCancelled() && needsRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
