/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. It drives a bound
 * AudioService by sending it start intents and updates its own views from local broadcasts that
 * the service sends back. The playlist is built in one of two ways. It is either built at once
 * from resource arrays, or loaded or expanded by a playlist manager service that leaves the result
 * in a static shared slot and then broadcasts. A bound audio cache service is reconciled with the
 * playlist by a background task. Long-pressing a row offers sound settings behind permission
 * steps, sharing, a track info dialog and download actions.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and also receives the playlist
 * adapter's row clicks and context-menu requests. That is why refreshPlaylistView passes `this`
 * three times when it creates the adapter.
 */
public class Shoutcastradio_1599840314_8d50727fce extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean initialized = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Overwritten in onStart from PodcastPreferences. The intents and service fields in this class
     * still hard-code player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; playTrack uses it
     * to choose between binding and refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight so onStart does not bind a second time before the connection
     * callback arrives. It is reset only in onStop, and only when the service had been bound.
     */
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so
     * expandRefreshAction can only record the request in startProgressWhenReady.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist goes through the manager service (load or expand) rather than being
     * built directly. onStop saves the playlist and onRestart reloads it only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Set false in onCreate. When true, the first of onServiceConnected and refreshPlaylistView
     * that has both service and playlist starts track 0 and clears it.
     */
    private boolean pendingFirstPlay;
    private Playlist playlist;
    private CacheConnection cacheHandle;
    /**
     * Mirror of the last text passed to setTrackTitle. It is kept even when the title view is
     * missing, so it can be saved in the instance state and compared with the no_track string.
     */
    private String statusText;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Index used only to build the share fallback text "listening to <station name>"; onCreate
     * fills it with the default station.
     */
    int stationId = -1;
    private boolean titleVisible = false;
    /**
     * Track index requested by the launching intent, -1 for none. It is consumed once by whichever
     * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Background colour last reported by onToolbarSwatchReady and painted onto the controls
     * layout.
     */
    private int swatchColor;

    /**
     * Blinks the elapsed-time view while playback is paused. Each tick applies the current
     * titleVisible value and then flips it, so the view alternates between visible and invisible.
     * Callers that stop the timer set the view back to VISIBLE, because it may have stopped while
     * hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable ()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility (titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });


    /**
     * Polls the service position once a second while it plays. It writes to the seek bar when one
     * is cached and always updates the time text. It reschedules itself on whichever view is
     * present and stops once isPlaying() returns false, so playback resumes the loop only when
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable ()
    {

        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position; the time text then reads
                    // "0:00" instead of a formatted value.
                    if (pos != -1)
                    {
                        seekBar.setProgress (pos);
                        setTimeText (TimeFormatter.format (pos));
                    }
                    else
                    {
                        seekBar.setProgress (pos);
                        setTimeText ("0:00");
                    }

                    // Only a playing service keeps the loop alive. A paused or stopped service
                    // ends it after this one update.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed (this, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText (TimeFormatter.format (pos));
                    }
                    else
                    {
                        setTimeText ("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed (this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. The title is followed by the non-empty fields among artist,
     * album and year, joined by ", " in parentheses. A remote item then gets its uri appended. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". An item with no
     * title uses only its uri, and a null item gives an empty name. The result is always wrapped
     * in the listening_to format string.
     */
    private String buildListeningText (AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length () > 0)
        {
            // Becomes true as soon as any one of the three optional fields is non-empty, so the
            // parentheses are added only when they will hold text.
            boolean appendOneLine = false;
            String artistText = "";
            String albumText = "";
            String yearText = "";
            if (audioItem.artist != null && audioItem.artist.length () > 0)
            {
                artistText = audioItem.artist;
            	appendOneLine = true;
            }
            if (audioItem.album != null && audioItem.album.length () > 0)
            {
                albumText = audioItem.album;
            	appendOneLine = true;
            }
            if (audioItem.year != null && audioItem.year.length () > 0)
            {
                yearText = audioItem.year;
            	appendOneLine = true;
            }

            title = audioItem.title;
            if (appendOneLine)
            {
            	// Album and year follow artist only when artist exists; otherwise the first
            	// present field starts the list. For example, only album "B" and year "2001" give
            	// "Song (B, 2001)".
            	title += " (";
            	if (artistText.length() > 0)
            	{
            		title += artistText;
            		if (albumText.length() > 0)
            		{
            			title += ", " + albumText;
            		}
            		if (yearText.length() > 0)
            		{
            			title += ", " + yearText;
            		}
            	}
            	else if (albumText.length() > 0)
            	{
            		title += albumText;
            		if (yearText.length() > 0)
            		{
            			title += ", " + yearText;
            		}
            	}
            	else if (yearText.length() > 0)
            	{
            		title += yearText;
            	}
            	title += ")";
            }

            // For a remote item the uri is added after a space. For example, "Song (A)" with uri
            // "u" becomes "Song (A) u".
            if (audioItem.isRemote ())
            {
                if (title.length () > 0)
                {
                    title += " ";
                }
                title += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length () > 0)
        {
            title = audioItem.uri;
        }

        return getString (R.string.listening_to, title);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and separately to the service's
     * playlist, since they can be different objects. It then stores the enum name under
     * PLAYLIST_MODE, which getPlayOrder reads back with valueOf. A null or empty message shows no
     * toast, which is how the options-menu path stays silent.
     */
    private void setPlayOrder (Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so the stored mode is readable at once by getPlayOrder, for
        // example when the next playlist broadcast arrives.
        SharedPreferences preferences = getActivityPrefs ();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE", mode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, and stores its name under
     * REPEAT_MODE. Playlists delivered by the manager broadcasts are reset to RepeatMode.OFF
     * regardless of this stored value.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getActivityPrefs ();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", repeatMode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }

    /**
     * Brings the control bar up to date, but only while the service is playing this activity's
     * playlist; otherwise nothing is touched. The title is re-read only when trackTitleView is
     * null, that is after playTrack or onStop dropped the cached view. setTrackTitle then caches
     * it again, so the title is not rewritten on every refresh.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isServiceUsingPlaylist())
        {
            if (audioService.hasTrack ())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means there is no position yet and is shown as "0:00".
                int pos = audioService.getPosition();
                String timeText = "0:00";
                if (pos != -1)
                {
                    timeText = TimeFormatter.format(pos);
                }
                setTimeText(timeText);
                // Restarts the one-second progress loop, which otherwise ends whenever playback
                // stops.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Runs even when the service has no track, so the play and pause buttons always match
            // the service state after a refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and is
     * playing this playlist. While another playlist plays, the play button stays visible so the
     * user can switch to this one.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        boolean showPause = playing && isServiceUsingPlaylist ();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility (View.GONE);
            }
            else
            {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    /**
     * Stores the title in statusText before touching the view. This keeps the text for
     * onSaveInstanceState even when the view is not inflated.
     */
    private void setTrackTitle (String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText (title);
        }
    }

    /**
     * Finds the time view on first use and caches it; setTimeText is a no-op if the layout has no
     * time_current view.
     */
    private void setTimeText (String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText (time);
        }
    }

    /**
     * Tints the control icons and texts with a colour taken from the toolbar image. A value of -1
     * means no image colour, and then the text colour of the toolbar_theme attribute is used. If
     * that attribute is 0 as well, the previous toolbarTextColor stays in effect.
     */
    private void applyToolbarColor (int textColorFromBitmap)
    {
        if (textColorFromBitmap == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColorFromBitmap = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeId));
                toolbarTextColor = textColorFromBitmap;
            }
        }
        else
        {
            toolbarTextColor = textColorFromBitmap;
        }

        // The accent starts as the text colour and is replaced by the theme's accent when
        // toolbar_theme resolves. The text colour is passed along as the second argument.
        toolbarAccentColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, toolbarThemeId),
                    toolbarTextColor);
        }

        // Views are looked up fresh here rather than through the cached fields, because this also
        // runs from onToolbarSwatchReady after the cached views may have been cleared in onStop.
        ImageView playButtonView = (ImageView) findViewById (R.id.play);
        if (playButtonView != null)
        {
            playButtonView.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById (R.id.pause);
        if (pauseButtonView != null)
        {
            pauseButtonView.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById (R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor (toolbarTextColor);
        }
        TextView currentTimeView = (TextView) findViewById (R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor (toolbarTextColor);
        }
        ImageView stopButton = (ImageView) findViewById (R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Toast toast = null;

    /**
     * Reuses a single Toast, so a fast run of shuffle or repeat toggles updates one message
     * instead of queueing several.
     */
    private void showToast (String message)
    {
        if (message != null && message.length () > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText (message);
                toast.show ();
            }
        }
    }

    /**
     * Returns "radio_event"; the click and refresh handlers call it alongside
     * getActivityTitleForAnalytics.
     */
    private static String buildAnalyticsEvent ()
    {
        return "Radio".toLowerCase () + "_event";
    }

    /**
     * Starts the row at position in the service. It marks the row current, resolves the item
     * through the adapter, and hands the service this playlist with player type 3 and autoplay
     * off. It then sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item there or the service is not connected. recyclerView must already exist, which onCreate
     * guarantees.
     */
    private void playTrack (int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex (position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        if (adapter != null)
        {
            item = adapter.getItem (position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay (false);
                Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                intent.putExtra ("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                startService (intent);

                // Clearing the cached title view makes the next refreshPlaybackUi call re-read the
                // now-playing text for the new track.
                trackTitleView = null;

                // When not yet bound, it binds with the same play intent and leaves the refresh to
                // onServiceConnected. When already bound, the controls are refreshed right away.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Row taps land here. Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored
     * before any playlist state changes.
     */
    @Override
    public void onItemClick (int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack (position);

        buildAnalyticsEvent ();
        getActivityTitleForAnalytics ();
    }

    /**
     * Builds the long-press menu. Each entry's group id selects the action in
     * onContextItemSelected, and its item id carries the row position. Track info (group 6) is
     * offered only when the row has an item. The sound and share entries each depend on their own
     * allowed flag, and ringtone also needs a phone radio. An invalid position produces an empty
     * menu.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        Playlist tempPlaylist = playlist;
        if (tempPlaylist != null)
        {
            if (tempPlaylist.isValidIndex (position))
            {
                AudioItem item = tempPlaylist.getItem (position);
                if (item != null)
                {
                    menu.setHeaderTitle (item.title);
                    menu.add (6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle (R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony())
                {
                    menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add (4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reports whether the device has a phone radio. It returns false only when the telephony
     * service reports PHONE_TYPE_NONE, for example on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony ()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if( telephonyManager == null )
        {
            //no telephonyManager means no PHONE_TYPE_NONE
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, so callers may pass only the ringtone, alarm and notification
     * constants.
     */
    private String getSoundTypeName (int type)
    {
        int soundTypeResource = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + String.valueOf (type));
        }
        return getString (soundTypeResource);
    }

    /**
     * Only the fully mounted state counts; read-only or removed storage makes setRingtoneFromItem
     * show the no-external-storage toast.
     */
    private static boolean isExternalStorageMounted ()
    {
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState()))
        {
            return true;
        }
        return false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the answer is
     * true. From API 23 it must be granted by the user in system settings.
     */
    private boolean canWriteSettings ()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks its preconditions in order and shows a toast for the first one that fails: storage
     * mounted, playlist present, valid row with an item, not a live stream, and a phone radio when
     * setting a ringtone. Only then does it start SetRingtoneService. The service receives the
     * item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem (int position, int type)
    {
        if (isExternalStorageMounted ())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream ())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds may be set without a phone radio; only the
                        // ringtone type is refused on such devices.
                        if (hasTelephony () || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent serviceIntent = new Intent (this, SetRingtoneService.class);
                            serviceIntent.putExtra ("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra ("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService (serviceIntent);
                        }
                        else
                        {
                            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG). show ();
                        }
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show ();
                }
            }
            else
            {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        }
        else
        {
            Toast.makeText (this,
                    getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (type)),
                    Toast.LENGTH_LONG).show ();
        }
    }

    /**
     * Request waiting for a permission answer: sound kind 1 (ringtone), 2 (notification) or 3
     * (alarm), and row position. A value of -1 means none is waiting. The kind is also used as the
     * runtime-permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Both buttons share one listener, which tells them apart through `which`; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog (String rationale, DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * Second permission step after write-settings. If storage write access is missing, it shows a
     * rationale dialog when the platform asks for one, or requests the permission directly. The
     * answer arrives in onRequestPermissionsResult. With access already granted it applies the
     * sound at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending kind (1, 2 or 3) as the request code, which is
                                // what the switch in onRequestPermissionsResult decodes.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840314_8d50727fce.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Kinds 1, 2 and 3 are the same numbers as the context-menu group ids and map to
            // ringtone, notification and alarm respectively.
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First permission step when the app may not write system settings. Confirming opens the
     * system settings page for this package with request code 50. onActivityResult picks the
     * pending request up from there. Declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Handles the return from the write-settings page (request 50). If access was granted and a
     * request is still pending, it resumes with the storage permission step. Otherwise it drops
     * the pending request. Every result, including 50, is also passed to super.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings ())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission (pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Answers for request codes 1 to 3 apply the matching sound to the remembered row when access
     * was granted, and other codes go to super. The pending request is cleared in every case, so a
     * denied or unrelated answer cannot leave a stale row behind.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem (pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Shoutcastradio_1599840314_8d50727fce_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Radio";
    }

    /**
     * The body is empty and super is not called, so the base class's leave-hint handling does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Fills the dialog fields for a live stream. With no metadata, the title is the item's title.
     * With metadata, the song title is appended after a blank line, for example "Station" and
     * "Song" give "Station", an empty line, then "Song". The status block then lists online state,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are blanked
     * because a stream carries none.
     */
    private void fillTrackInfo (AudioItem audioItem, TrackInfo2 trackInfo)
    {
        String streamMetadata = "";

        // Compared by reference with the object TrackInfo2.empty() returns, so only that instance
        // or null counts as no metadata.
        if (trackInfo == null || trackInfo == TrackInfo2.empty())
        {
            trackInfoTitle = audioItem.title;
        }
        else
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle ().length () > 0
                    ? audioItem.title + newLine + newLine + trackInfo.getSongTitle ()
                    : audioItem.title;

            // Any non-zero status is shown as online; zero is shown as offline.
            String status = getString (trackInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);

            streamMetadata = status + newLine
                    + getString (R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                    + getString (R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + newLine
                    + getString (R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + newLine
                    + getString (R.string.metadata_bitrate,
                            trackInfo.bitrate);
        }

        trackInfoShoutcast = streamMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Delivers a stream lookup result. It clears the running task and pending item at once, so a
     * save during the hand-off does not restart the lookup. The dialog work is posted to the
     * main-thread handler: the progress dialog 3 is removed, the fields are filled, and dialog 2
     * is shown from the top.
     */
    void showTrackInfo (final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post (new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog (3);
                    fillTrackInfo (audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (2);
                    isNewHtml (audioItem.uri);
                }
            });
        }
    }

    /**
     * The track info fields below survive recreation through onSaveInstanceState and are read
     * again by onPrepareDialog for dialog 2.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. While non-null, onSaveInstanceState stores it, and a
     * recreated activity skips the 24-hour playlist age limit.
     */
    AudioItem pendingTrackInfoItem;

    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose status lookup returned nothing. isNewHtml is false for it, so
     * another request for the same stream shows empty info instead of querying again.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, replaced each time the dialog is created; needed to fill the
     * fields and to read the scroll position on save.
     */
    private View trackInfoView;

    /**
     * False for a null uri or for the uri recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewHtml (String track)
    {
        return track != null && ! track.equals (lastBadHtml);
    }

    /**
     * On connect it refreshes the controls and blinks the time if playback is paused on this
     * playlist. It then reconciles playlists. A service without a playlist, or with an empty one,
     * adopts this one. A service already on the same playlist wins: the activity and adapter
     * switch to the service's instance, so the current index and state are shared. A pending
     * autoplay or first play is handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service)
        {
            // The binder exposes the service through serviceReference; the cast assumes the audio
            // service hands out a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isServiceUsingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist. Playback already running, or paused on this playlist, is never
                    // interrupted. The request is consumed either way.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack (autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                }
                else if (pendingFirstPlay)
                {
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps the last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }

    };

    /**
     * Reacts to the audio service's local broadcasts, but only while the service is playing this
     * activity's playlist; broadcasts about another playlist are dropped before any view changes.
     * After a state change every row is redrawn so the row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isServiceUsingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown or null name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Paused:
                        updatePlayPauseButtons (false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start ();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, and ends the blink with
                    // the time visible. It blanks the title unless the title already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setTimeText ("0:00");
                        updatePlayPauseButtons (false);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop ();
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                ! statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }
                        break;
                    // Playing refreshes the controls, which restarts the progress loop, and stops
                    // any pause blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons (true);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop ();
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button before audio starts,
                    // and resets the time to "0:00" for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is used only if a cached reference exists; the time text is updated
                // in both branches from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int current = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(current));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty now-playing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the current title is not already
                // no_track. For example, a title arriving just after Stopped does not reappear.
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The three receivers are registered in onStart and unregistered in onStop. The playlist
     * receiver is an exception: it stays registered until onDestroy while the playlist has not yet
     * arrived.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler ();
    /**
     * Cache reconciliation task started when the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask expandTask;

    private int lastRotation = -1;

    /**
     * Wires the controls, restores saved state, reads the autoplay extra, and then obtains the
     * playlist. The playlist step runs after the state restore because the restored track-info
     * flags decide how old a saved playlist may be. Button wiring needs the controls stub inflated
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840314_8d50727fce_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // Passing -1 (View.NO_ID) keeps the id declared in the inflated layout instead of
            // overriding it.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view. There is no null check, and playTrack and the
        // receivers also use it directly.
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (stationId == -1)
        {
            // Set station ID for share message.
            stationId = StationNames.getDefaultIndex (this);
        }

        // True when a track-info lookup was pending at save time; it, like an open info dialog,
        // makes onCreate request the saved playlist with max age 0 instead of 24 hours.
        boolean checkExpansion = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                checkExpansion = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null)
            {
                setTrackTitle (statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        // Only the autoplay index is kept from the intent; -1 means the caller requested none.
        Intent intent = getIntent ();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstPlay = false;
        // Three paths. If the manager is already loading or expanding, the activity waits for its
        // broadcast and only shows the refresh spinner during expansion. If the playlist is
        // expandable, it asks the manager to load the saved JSON file. Otherwise it builds the
        // playlist straight from the resource arrays and shows it at once.
        if (Shoutcastradio_1599840314_8d50727fce_PlaylistManager.isLoadingOrExpanding (this))
        {
            // On a fresh start the expandable flag must be computed here. After recreation it came
            // back from the saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable (this,
                        R.array.Shoutcastradio_1599840314_8d50727fce_track_types,
                        R.array.Shoutcastradio_1599840314_8d50727fce_track_files);
            }
            if (Shoutcastradio_1599840314_8d50727fce_PlaylistManager.isExpanding (this))
            {
                expandRefreshAction ();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable (this,
                    R.array.Shoutcastradio_1599840314_8d50727fce_track_types,
                    R.array.Shoutcastradio_1599840314_8d50727fce_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long horizon = (!showingTrackInfo && !checkExpansion) ? 86400000L : 0L;
                loadPlaylistFile (horizon);
            }
            else
            {
                // The expander is configured from the four resource arrays under the station's
                // asset folder. The shuffle order comes from preferences and repeat is off. The
                // class name is used as the playlist id, which other code compares through
                // isSamePlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Shoutcastradio_1599840314_8d50727fce" + "/" + "radio_playlist_35";
                Playlist.PlaylistExpander expander = builder.fromResources
                        (this,
                                R.array.Shoutcastradio_1599840314_8d50727fce_track_files,
                                R.array.Shoutcastradio_1599840314_8d50727fce_track_titles,
                                R.array.Shoutcastradio_1599840314_8d50727fce_track_descriptions,
                                R.array.Shoutcastradio_1599840314_8d50727fce_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlayOrder ();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass ().getName ();
                playlist = expander.build ();
                refreshPlaylistView ();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, linearLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no image colour yet, so the theme's toolbar text colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor (-1);
    }

    /**
     * Removes the share item unless sharing is enabled and removes the refresh item unless a
     * refresh action is needed. If a refresh started before the menu existed, the spinner is shown
     * now. The base class then completes the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuEnabled)
        {
            shareItem = menu.findItem (R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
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

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the menu item it
     * records startProgressWhenReady, which onCreateOptionsMenu honours later.
     */
    private void expandRefreshAction ()
    {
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

    /**
     * Clears the deferred request too, so a menu created later does not show a spinner for an
     * expansion that has already finished.
     */
    private void collapseRefreshAction ()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView (refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Items marked handled stop here; the rest, including both shuffle items, fall through to
     * super. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId ())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass ());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text comes from the first source that gives one: the service's now-playing
            // text (skipped when it is no_track), plus the uri for a remote item, then the
            // playlist's current row, then the station name. For example, now playing "Song" with
            // remote uri "u" gives listening_to("Song") followed by " u".
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack ())
                {
                    String trackName = audioService.getNowPlayingText ();
                    if (trackName != null && trackName.length () > 0
                            && ! trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString (R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem ();
                    if (audioItem != null && audioItem.isRemote ())
                    {
                        if (message.length () > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex () != -1)
                    {
                        message = buildListeningText (playlist.getCurrentItem ());
                    }
                }

                if (message.length() == 0)
                {
                    message = getString (R.string.listening_to, StationNames.getName (this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, message);
                startActivity (sendIntent);
                handled = true;
                break;

            // The list position is saved first, because the expanded playlist that comes back is
            // scrolled with restoreListPosition. The spinner is started inside expandPlaylist.
            case R.id.refresh:
                saveListState ();
                expandPlaylist ();

                buildAnalyticsEvent ();
                getActivityTitleForAnalytics ();

                handled = true;
                break;
            default:
                break;
        }
        if (! handled)
        {
            handled =  super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    /**
     * Binds the audio service unless already bound or binding, always binds the cache service, and
     * registers each receiver unless it is still registered. It finishes with a refresh of the
     * controls. Everything here is undone in onStop, apart from a playlist receiver kept alive
     * while the playlist is pending.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks skip registration for a receiver that is still registered, such as the
        // playlist receiver that onStop kept while loading, so no receiver is registered twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver ();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver (audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter ();
            ringtoneFilter.addAction ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver (ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter ();
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Receives the stream status lookup result. An empty result is recorded in lastBadHtml so the
     * stream is not queried again. The dialog is shown for every result, with empty info if
     * needed.
     */
    final class StreamInfoListener implements StreamInfoTask.ResultListener
    {
        private final AudioItem audioItem;

        StreamInfoListener (AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult (TrackInfo2 trackInfo)
        {
            if (trackInfo == null || trackInfo == TrackInfo2.empty ())
            {
                // Remember the stream so its status page is not queried again.
                lastBadHtml = audioItem.uri;
            }
            showTrackInfo (audioItem, trackInfo);
        }
    }

    /**
     * Receives tag lookup results for files and shows dialog 2 through the main-thread handler. It
     * clears the running task and pending item first. A null info, or an empty tag title, falls
     * back to the item's own title. A null info also blanks artist, album and year.
     */
    final class TrackTagsListener implements TrackInfoCallback
    {
        private final AudioItem audioItem;

        TrackTagsListener (AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo (final TrackInfo info)
        {
            infoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                handler.post (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        removeDialog (3);
                        trackInfoTitle = info != null && info.title != null && info.title.length () > 0 ? info.title : audioItem.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        // Tags never carry stream statistics, so the stream status section is
                        // blanked and hidden by onPrepareDialog.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog (2);
                    }
                });
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
     * row. It handles a pending autoplay or first play under the same rule as onServiceConnected:
     * only when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView ()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter () == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840314_8d50727fce));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition ();

        if (playlist != null && audioService != null)
        {
            boolean equalsCurrentPlaylist = false;

            if (autoPlayTrack >= 0)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                equalsCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !equalsCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingFirstPlay = false;
            }
            else if (pendingFirstPlay)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                equalsCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !equalsCurrentPlaylist))
                {
                    playTrack(0);
                }
                pendingFirstPlay = false;
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist by
     * isSamePlaylist; most UI updates check this before touching the controls.
     */
    private boolean isServiceUsingPlaylist ()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist ();
            result = playlist.isSamePlaylist (audioServicePlaylist);
        }

        return result;
    }

    /**
     * Reads listIndex from this activity's private preferences, which is a different file from
     * getActivityPrefs; 0 is used when nothing was saved.
     */
    private void restoreListPosition ()
    {
        SharedPreferences preferences = getPreferences (MODE_PRIVATE);
        if (preferences != null)
        {
            int currentPosition = preferences.getInt ("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file used for list position.
     */
    private SharedPreferences getActivityPrefs ()
    {
        return getSharedPreferences ("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the local playlist's mode, then the service's mode, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayOrder ()
    {
        Playlist.ShuffleMode currentPlayOrder = null;

        SharedPreferences preferences = getActivityPrefs ();
        if (preferences != null)
        {
            String savedOrder = preferences.getString ("PLAYLIST_MODE", null);
            if (savedOrder != null)
            {
                currentPlayOrder = Playlist.ShuffleMode.valueOf (savedOrder);
            }
        }

        if (currentPlayOrder == null)
        {
            if (playlist != null)
            {
                currentPlayOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentPlayOrder = audioService.getShuffleMode ();
            }
            else
            {
                currentPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentPlayOrder;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. It also saves the
     * playlist's playback state name and current index. Nothing is written without a layout
     * manager.
     */
    private void saveListState ()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences (MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit ();
                if (editor != null)
                {
                    editor.putInt ("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playbackState.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    editor.commit ();
                }
            }
        }
    }

    /**
     * Reloads the content ad into the same layout slot that onCreate used.
     */
    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad ();
        LinearLayout linearLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, linearLayout);
    }

    /**
     * Saves an expandable, loaded playlist unless the manager is already saving or expanding. It
     * then cancels the cache task, unbinds, unregisters the receivers and drops cached views so
     * they are looked up again after restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager service is saving or expanding, so a save here cannot compete
        // with its own write of the file.
        if (playlistExpandable && playlist != null && ! Shoutcastradio_1599840314_8d50727fce_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (expandTask != null)
        {
            expandTask.cancel (true);
            expandTask = null;
        }

        // serviceBinding is reset together with serviceBound so the next onStart binds again.
        if (serviceBound)
        {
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

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; refreshPlaybackUi
        // also uses a null title view as the signal to reload the title.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction ();
    }

    /**
     * Cancels any running track-info lookup and stops the blinker. It unregisters the playlist
     * receiver that onStop may have left registered while the playlist was still loading.
     */
    @Override
    public void onDestroy ()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        titleBlinker.stop ();
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy ();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * For an expandable playlist, it refreshes ads and asks the manager for its status. EXPANDED
     * starts expansion again, and SAVED reloads the file with the 24-hour limit. Any other status
     * leaves the current playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus check = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.readStatus (this);
            switch (check)
            {
                case EXPANDED:
                    expandPlaylist ();
                    return;
                case SAVED:
                    loadPlaylistFile (86400000L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the pending lookup item, the bad stream uri, the dialog fields and the refresh flags.
     * The scroll offset is read from the live dialog only while it is showing; otherwise onCreate
     * restores it as 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem currentTrackInfoItem = pendingTrackInfoItem;
        if (currentTrackInfoItem != null)
        {
            outState.putParcelable ("GettingTrackInfo", currentTrackInfoItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewHandle = trackInfoView.findViewById (R.id.scrollview);
            if (scrollViewHandle != null)
            {
                trackInfoScrollY = scrollViewHandle.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    /**
     * Only flags the retention; the object handed back is whatever the base class returns.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saving the list position on every pause means restoreListPosition finds it after recreation
     * or after an expansion.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState ();
        retainingInstance = false;
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clearing showingTrackInfo keeps a recreated activity from treating the dialog as still open
     * and from saving its scroll offset.
     */
    class TrackInfoClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            showingTrackInfo = false;
        }
    }

    class TrackInfoCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel (DialogInterface dialog)
        {
            showingTrackInfo = false;
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and clears the
     * pending item. Dialog 2 is the track info dialog over a freshly inflated view, and
     * trackInfoView points at that newest view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel (true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog (3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new TrackInfoClickListener())
                    .setOnCancelListener (new TrackInfoCancelListener())
                    .create ();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills the view from the stored fields. For dialog 3 it starts the lookup for
     * pendingTrackInfoItem, so showDialog(3) from the context menu is what triggers the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Each optional section (heading, divider line and text) is shown only when its
                // field is non-empty and hidden with GONE otherwise; an empty title falls back to
                // the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText (trackInfoTitle != null && trackInfoTitle.length () > 0
                                ? trackInfoTitle : getString (R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById (R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length () > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility (View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility (View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText (trackInfoArtist);
                            artistText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility (View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility (View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility (View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                    View albumLine = trackInfoView.findViewById (R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility (View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility (View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText (trackInfoAlbum);
                            albumText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility (View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility (View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility (View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                    View yearLine = trackInfoView.findViewById (R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length () > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility (View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility (View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText (trackInfoYear);
                            yearText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility (View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility (View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility (View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText (trackInfoShoutcast);
                            shoutcastText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility (View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility (View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility (View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length () > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility (View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility (View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText (trackInfoDescription);
                            descriptionText.setVisibility (View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new text
                            // is laid out; scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the scroll position once the text is laid out.
                                scrollView.post (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility (View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility (View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility (View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Local copy so the posted runnables below see this item even after the field is
                // cleared by a listener.
                final AudioItem currentItem = pendingTrackInfoItem;

                if (currentItem != null)
                {
                    // Live streams get a status lookup unless their uri already failed, in which
                    // case empty info is shown at once. Other items get a tag lookup, read from
                    // the packaged asset or fetched from the remote uri.
                    if (currentItem.type.isLiveStream ())
                    {
                        if (isNewHtml (currentItem.uri))
                        {
                            pendingTrackInfoItem = currentItem;
                            StreamInfoTask task = new StreamInfoTask (new StreamInfoListener (currentItem));
                            infoTask = task;
                            task.execute(currentItem.uri);
                        }
                        else
                        {
                            showTrackInfo(currentItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = currentItem;
                        TrackInfoCallback listener = new TrackTagsListener (currentItem);
                        if (currentItem.isAsset ())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                // An asset path is prefixed with the playlist folder, for example
                                // folder "f" and uri "a.mp3" give "f/a.mp3". Without a playlist the
                                // uri is used as is.
                                String path = currentItem.uri;
                                // An asset path is prefixed with the playlist folder. For example,
                                // folder "f" and uri "a.mp3" give "f/a.mp3". Without a folder the
                                // uri is used as is.
                                String playlistFolder = playlist != null ? playlist.folder : null;

                                if (playlistFolder != null && ! "".equals(playlistFolder))
                                {
                                    path = playlistFolder + "/" + path;
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // A missing asset still ends in the info dialog, filled from the
                                // item alone, after the progress dialog is removed on the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            fillTrackInfo(currentItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(currentItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed in a posted runnable rather than left spinning.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the control-bar buttons and the indicators. Play hands the service this playlist and
     * starts its current row, or row 0 without a playlist. Pause and stop are sent only while the
     * service is connected.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass ());
                        int position = 0;
                        if (playlist != null)
                        {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra ("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        intent.putExtra ("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        buildAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                    break;
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they just move the local selection and redraw the rows, without
                // starting playback.
                case R.id.prev:
                    if (isServiceUsingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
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
                    break;
                case R.id.next:
                    if (isServiceUsingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, which prefers the
                // stored preference over the playlist's own field.
                case R.id.indicator_shuffle:
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode; a missing playlist or mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =
                            playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                                    getString (R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                                    getString (R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode (Playlist.RepeatMode.OFF,
                                    getString (R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. 1 to 3 set a sound, 4 shares, 6
     * shows info, 14 and 15 play, 11 downloads and then plays, 12 downloads, 13 cancels a
     * download. 16 pauses, 17 stops, 18 resets the position, and 19 deletes the cached file.
     * Unknown groups and id -1 go to super, and every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId ();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int category = item.getGroupId();
        switch (category)
        {
            // A sound request needs the write-settings step before the storage step. When settings
            // can already be written it goes straight to setRingtoneWithPermission.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings ())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String listeningText = buildListeningText(audioItem);
                            // A share with no listening text falls back to the station name.
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog (3);
                    }
                }
                break;
            case 14:
            case 15:
                {
                    playTrack (position);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (position);
                    // Only downloadable items that are not live streams qualify; other rows do
                    // nothing even though the click reports as handled.
                    if (audioItem != null && audioItem.isDownloadable () && ! audioItem.type.isLiveStream ())
                    {
                        // Separate request codes from RequestCodes.next() keep the play and load
                        // PendingIntents distinct, so creating one does not replace the other.
                        int activityHandle = RequestCodes.next();

                        Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840314_8d50727fce_PlaylistManager.getExtraPrefix());
                        String trackTitle = audioItem.title;
                        if (trackTitle != null && ! trackTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                        }

                        // The play intent carries the playlist id, the manager prefix, and a
                        // pending load of the saved playlist file. All three travel with it to the
                        // cache service and are used when it fires.
                        Intent loadAction = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.createLoadIntent
                                (this, "Shoutcastradio_1599840314_8d50727fce_playlist.json");
                        PendingIntent loadpend = PendingIntent.getService(this, RequestCodes.next(), loadAction, 0);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", loadpend);

                        PendingIntent play = PendingIntent.getService(this, activityHandle, intent, 0);
                        if (play != null)
                        {
                            // With the cache service bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // it.
                            if (cacheService != null)
                            {
                                cacheService.download (audioItem.uri, false, true, play);
                            }
                            else
                            {
                                Intent dlintent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlintent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                dlintent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                dlintent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", play);
                                startService(dlintent);
                            }

                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Pause, like stop below, applies only when the chosen row is the service's current
            // track on this playlist; a long-press on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass ());
                        startService(intent);
                    }
                }
                break;
            // For the row the service is on, playback restarts from zero and the cached progress
            // is cleared. For any other row only the cached progress is cleared, and only when the
            // cache service is bound. The rows are redrawn only if something changed.
            case 18:
                int refreshPosition = -1;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        refreshPosition = position;

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(refreshPosition), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refreshPosition = position;
                    }
                }

                if (refreshPosition != -1)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload (audioItem.uri);
                    }
                }
                break;
            // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache service is not
            // bound, so the download still starts without playback.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable () && ! audioItem.type.isLiveStream ())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.startDownload (audioItem.uri);
                        }
                    }
                }
                break;
            // Like download, deletion goes through an intent to the cache service when it is not
            // bound and through a direct call otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCache (audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * -1 means no swatch colour; the controls keep their background, but the texts and icons are
     * still tinted.
     */
    @Override
    protected void onToolbarSwatchReady (int toolbarHandle, int textColorFromBitmap)
    {
        if (toolbarHandle != -1)
        {
            swatchColor = toolbarHandle;

            LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor (swatchColor);
            }
        }
        applyToolbarColor(textColorFromBitmap);
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it
     * afterwards. A template playlist with the same settings as the direct-build path goes into
     * the manager's static shared slot before the intent is sent. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, read back through getSharedPlaylist.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Shoutcastradio_1599840314_8d50727fce" + "/" + "radio_playlist_35";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder ();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass ().getName ();
        Playlist expander = builder.build();
        Shoutcastradio_1599840314_8d50727fce_PlaylistManager.setSharedPlaylist (expander);
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840314_8d50727fce_track_files);
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840314_8d50727fce_track_titles);
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840314_8d50727fce_track_descriptions);
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840314_8d50727fce_track_types);
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840314_8d50727fce_playlist.json");
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts here and is stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        expandRefreshAction ();
    }

    /**
     * The playlist is placed in the shared slot before the intent goes out, so the manager finds
     * it when handling SAVE.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840314_8d50727fce_playlist.json");
        Shoutcastradio_1599840314_8d50727fce_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file. It replies with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which this activity answers by expanding.
     */
    private void loadPlaylistFile (long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840314_8d50727fce_playlist.json");
        intent.putExtra ("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the playlist to the service, keeping its current track when the service already plays it.
    private void syncServicePlaylist (Playlist servicePlaylist)
    {
        if (audioService != null && servicePlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                // Prepares the Playlist class before the two playlists are compared.
                Playlist.prepare ();
                // Handing over the same object skips the index search and only copies the playback
                // state.
                if (currentServicePlaylist != servicePlaylist)
                {
                    // A different playlist is never forced onto the service; the method returns
                    // without calling setPlaylist.
                    if (! currentServicePlaylist.isSamePlaylist (servicePlaylist))
                    {
                        return;
                    }

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the new playlist is searched by item and then by uri. For example,
                    // if row 4 no longer matches, indexOf is tried and then indexOfUri. An index
                    // that is still invalid leaves the new playlist's current index unchanged.
                    int currentItemIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentItemIndex == -1 ||
                        ! AudioItem.areSame(currentServicePlaylist.getItem(currentItemIndex),
                                          audioService.getCurrentItem()))
                    {
                        currentItemIndex = -1;

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentItemIndex = servicePlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1)
                            {
                                currentItemIndex = servicePlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        }
                    }

                    if (servicePlaylist.isValidIndex(currentItemIndex))
                    {
                        servicePlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The new instance takes the service's playback state, so rows drawn from it show
                // the track as playing or paused.
                servicePlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist receives the new one directly, without the index search.
            audioService.setPlaylist (servicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one with repeat off and the stored shuffle order. It is synced into the service and shown. A
     * failed load triggers expansion, and the end of an expansion or an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one. A service with no playlist, or one on this playlist, is
                // handed the new one.
                boolean needUpdate = audioService != null &&
                    (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode order = getPlayOrder();

                Playlist loadedPlaylist = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist (playlist);

                    refreshPlaylistView ();
                    // The loaded playlist is saved back through the manager after the local repeat
                    // and shuffle modes have been applied.
                    savePlaylist ();
                    if (needUpdate)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a load, a paused service on this playlist resumes the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isServiceUsingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start ();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or unusable saved file is replaced by a fresh expansion, which the
                // manager saves afterwards.
                expandPlaylist ();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needUpdate = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist (playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode order = getPlayOrder();

                Playlist loadedPlaylist = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist (playlist);

                    refreshPlaylistView ();
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (needUpdate)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }

                collapseRefreshAction ();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra
                        ("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction ();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * On connect it points the cache at audio_cache.dat and merges this screen's own cache file
     * into it. It then starts the reconciliation task. The task reads playlist and audioService,
     * so results depend on which services connected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840314_8d50727fce_cache.dat");
            expandTask = new CacheSyncTask();
            expandTask.activity = Shoutcastradio_1599840314_8d50727fce.this;
            expandTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and handle are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheHandle = null;
        }

    };

    /**
     * Reconciles cache records with the files on disk and with playback. It runs on a worker
     * thread and reads the activity's playlist and services through the activity field set before
     * execute. It returns whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1599840314_8d50727fce activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean stateChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both flags are read once for the whole pass from CachePrefs.
                boolean deleteOldCacheFiles = CachePrefs.isCacheEnabled();
                boolean downloadLatestFile = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playback states are attributed to rows only when the service plays this
                    // playlist. Otherwise the current item is AudioItem.empty(), used in place of
                    // any real track.
                    boolean sameContext = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;

                    if (sameContext)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    int i = 0;
                    // Checks isCancelled on each row so onStop's cancel ends the pass between
                    // rows.
                    while (i < trackCount && ! isCancelled())
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.complete)
                                {
                                    // A record counts as having its file only when caching is
                                    // enabled, the file name is non-empty and the file exists. For
                                    // example, a complete record whose file was deleted is marked
                                    // incomplete.
                                    boolean haveFile = deleteOldCacheFiles && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!haveFile)
                                    {
                                        activity.cacheService.setComplete (fromUri, false);
                                        stateChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but incomplete record becomes complete when its
                                    // file is there and is reset to NONE otherwise; either way the
                                    // rows need redrawing.
                                    boolean haveFile = deleteOldCacheFiles && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (haveFile)
                                    {
                                        activity.cacheService.setComplete(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }

                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // started. Otherwise a PLAYING or STREAMING mark on any row other
                                // than the service's current track is turned into STOPPED.
                                if (downloadLatestFile && currentCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream ())
                                    {
                                        activity.cacheService.startDownload (item.uri);
                                    }
                                }
                                else
                                {
                                    if (currentCacheState == CacheItem.CacheState.PLAYING
                                        || currentCacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!sameContext || !sameItem)
                                        {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            stateChanged = true;
                                        }
                                    }
                                }
                            }

                            // The service's current row mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // row's state untouched.
                            if (sameContext && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // Without a connected audio service only the file checks run; no playback
                    // state is changed.
                    int trackCount = activity.playlist.size();
                    int i = 0;
                    while (i < trackCount && ! isCancelled())
                    {
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null)
                        {
                            String fromUri = item2.uri;
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.complete)
                                {
                                    boolean haveFile = deleteOldCacheFiles && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A complete record with its file present needs no change; the
                                    // index is advanced here because continue skips the increment
                                    // at the bottom of the loop.
                                    if (haveFile)
                                    {
                                        i++;
                                        continue;
                                    }
                                    activity.cacheService.setComplete(fromUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean haveFile = deleteOldCacheFiles && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (haveFile)
                                    {
                                        activity.cacheService.setComplete(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Records that are neither complete nor downloaded are left
                                    // alone, and the index is advanced before continue for the
                                    // same reason.
                                    i++;
                                    continue;
                                }
                                stateChanged = true;
                            }
                        }
                        i++;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the untyped AsyncTask can hand the flag to onPostExecute.
            return Boolean.valueOf(stateChanged);
        }


        @Override
        protected final void onPostExecute (Object obj)
        {
            Boolean stateChanged = (Boolean) obj;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (! isCancelled() && stateChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled ()
        {
        }
    }

}
