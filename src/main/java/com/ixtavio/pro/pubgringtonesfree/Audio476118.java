/*
 * Runs a playlist screen that shows audio tracks in a RecyclerView and controls playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio476118_PlaylistManager service. That service hands the finished playlist
 * back through a static setter and getter and reports progress in local broadcasts. Three inner
 * receivers, registered in onStart and removed in onStop, turn service broadcasts into UI updates;
 * the audio receiver drops every event unless the service holds a playlist that matches this one.
 * Context-menu commands set a track as ringtone, notification or alarm sound after permission
 * checks, share it, drive a bound cache service, or fetch metadata with async tasks into a managed
 * dialog. Shuffle and repeat modes are stored in a named preferences file and the list position in
 * the activity's own preferences, while a CacheSyncTask keeps each row's cache state in step with
 * what the service is playing.
 */
package com.ixtavio.pro.pubgringtonesfree;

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
import android.view.SubMenu;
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
 * Implements three listener interfaces: the control buttons call onClick, and the PlaylistAdapter
 * built in refreshList receives this activity as both its item-click and its context-menu
 * listener, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio476118 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Intent action strings
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    // Broadcast from AudioService: player state changed
    private static final String AUDIO_SERVICE_STATE_CHANGED =
            "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED";

    // Broadcast from AudioService: position changed
    private static final String AUDIO_SERVICE_POSITION_CHANGED =
            "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED";

    // Broadcast from AudioService: "now playing" text changed
    private static final String AUDIO_SERVICE_NPTEXT_CHANGED =
            "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED";

    // Broadcast from AudioService: "track" changed
    private static final String AUDIO_SERVICE_TRACK_CHANGED =
            "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED";

    // Broadcast from AudioService: error
    private static final String AUDIO_SERVICE_ERROR =
            "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR";

    // Broadcast from Audio476118_PlaylistManager: playlist loaded
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED =
            "com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast from Audio476118_PlaylistManager: playlist not loaded
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED =
            "com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast from Audio476118_PlaylistManager: playlist expanded
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
            "com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast from Audio476118_PlaylistManager: playlist saved
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED =
            "com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast from Audio476118_PlaylistManager: error
    private static final String PLAYLIST_MANAGER_ERROR =
            "com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.broadcast.ERROR";

    // Broadcast from SetRingtoneService: ringtone set
    private static final String SET_RINGTONE_SERVICE_RINGTONE_SET =
            "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET";

    // Broadcast from SetRingtoneService: error
    private static final String SET_RINGTONE_SERVICE_ERROR =
            "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR";

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Persisted State
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    int themeColor = -1;                // app color, resolved in onCreate
    /**
     * Set only by onToolbarSwatchReady when the swatch color is not -1, and used right away as the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * The trackInfo fields are the content of the track info dialog. showTrackInfo or
     * MetadataCallback fill them before DIALOG_TRACK_INFO is shown, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation. A null or
     * empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is reset to 0 for each newly fetched track,
     * captured in onSaveInstanceState only while the dialog is showing, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Set to true just before DIALOG_TRACK_INFO is shown and cleared by the dialog's OK button or
     * by cancelling it. onCreate reads the restored value to pass a max age of 0 to loadPlaylist,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingInstance;
    private boolean progressPending;                // need to start refresh animation once the menu exists?
    private boolean refreshPending;                 // show the refresh action?

    /**
     * The activity's playlist. PlaylistManagerReceiver replaces it with each loaded or expanded
     * result, onCreate builds it directly when the resources are not expandable, and
     * onServiceConnected swaps in the service's own object when the two match. Most readers accept
     * null.
     */
    private Playlist playlist;

    // Playlist contents can be online or offline, so it may need to be
    // expanded at runtime
    private boolean playlistExpandable;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Non-Persisted State
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    private Toast toast = null;

    /**
     * Default tint colors until applyToolbarTheme runs from onCreate or onToolbarSwatchReady. The
     * active color tints the play, pause, previous and next buttons and the title and time texts.
     * The inactive color tints the shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = -536870913;            // toolbar theme
    private int inactiveColor = -536870913;          // toolbar theme

    private boolean ringtoneEnabled = true;        // true to enable ringtone command
    private boolean notificationEnabled = true;    // true to enable notification sound command
    private boolean alarmEnabled = true;           // true to enable alarm command
    private boolean shareEnabled = true;           // true to enable share command
    private boolean shareMenuEnabled = true;       // true to enable share menu item

    /**
     * The pair (pendingRequestCode, pendingTrackIndex) remembers a ringtone request across the
     * asynchronous permission flows. -1 in either field means no request is pending. setTrackAs
     * and requestWriteSettingsPermission fill the pair, and onActivityResult,
     * onRequestPermissionsResult and the dialog listeners consume or clear it.
     */
    private int pendingRequestCode = -1;    // for SetRingtoneService
    private int pendingTrackIndex = -1;     // for SetRingtoneService
    AudioItem pendingTrack;                 // track whose info is being fetched

    private static boolean defaultEnabled = true;

    /**
     * onCreate sets autoPlayPending only for a fresh launch that did not come from a notification,
     * and takes autoPlayTrack from the "AutoPlayTrack" extra only when there is no saved state.
     * refreshList and onServiceConnected each try auto-play once both playlist and service exist,
     * and then clear the flags.
     */
    private boolean autoPlayPending;            // autoplay first item in playlist?
    private int autoPlayTrack = -1;             // autoplay specific track?

    // Audio service state
    private PlayerType playerType = PlayerType.STREAM;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    // Current time blinker (used while paused)
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible.
            // titleBlinkVisible starts false, so the first tick hides the time, the second shows
            // it, and so on. Nothing happens until setCurrentTimeText or stopTitleBlink has looked
            // the view up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * stopTitleBlink forces the view visible but does not reset this flag, so a later blink can
     * begin with either phase.
     */
    private boolean titleBlinkVisible = false;

    // Seek bar progress updater, re-posts itself while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second. A position of -1 means the service has none, so the
            // seek bar gets -1 (ProgressBar clamps it to its minimum) and the label shows 0:00.
            // The runnable re-posts itself only while isPlaying is true, so the chain ends by
            // itself on pause or stop, and it also ends once onStop nulls seekBar.
            // refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Runnables posted from the metadata and stream-info callbacks therefore touch views
     * and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the default display's rotation in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Track info
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    private View trackInfoView;     // track info dialog content

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Playlist
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    protected RecyclerView playlistView;                        // playlist view
    /**
     * Used by refreshList to scroll back to the saved "listIndex", and by savePlaybackState to
     * read the first completely visible row.
     */
    protected LinearLayoutManager playlistLayout;               // playlist linear layout manager

    // Refresh action in the options menu
    private MenuItem refreshItem;

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Cache service
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    // Activity results
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

    // Request cache item
    private CacheHelper cacheRequest;

    /**
     * Builds the analytics event name: "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to load the saved playlist
     *
     * @param maxAge maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request for the saved playlist JSON to the playlist manager service. The
        // answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the not-loaded branch falls back to expandPlaylist. The
        // manager applies maxAge; this method only passes it on.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.action.LOAD",
                null, this, Audio476118_PlaylistManager.class);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476118_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds an empty expander playlist with the saved shuffle and repeat modes and this class as
     * owner, then stores it in the manager's static slot before starting the service. The EXPAND
     * intent carries only resource array ids and the file name, so the manager fills that stored
     * playlist from them and saves the result because SAVE_AFTER_EXPANDING is true. The refresh
     * animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or until onStop,
     * calls stopRefreshAnimation.
     */
    private void expandPlaylist() {

        // Expand: use background service
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio476118_PlaylistManager.class);

        // Set up playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same key is used by onCreate's direct-build path, so a playlist built either way
        // carries the same key.
        expander.playlistKey = "Audio476118/playlist_906522_714185_476118";

        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.owner = getClass().getName();

        // Set expander
        Playlist newExpander = expander.build();
        // The playlist object is handed to the service through this static setter rather than in
        // the intent, so it must be set before startService below; the receiver later reads the
        // result back with getCurrentPlaylist.
        Audio476118_PlaylistManager.setCurrentPlaylist(newExpander);

        // Add passed resource array IDs
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476118_track_files);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476118_track_titles);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476118_track_descriptions);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476118_track_types);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476118_playlist.json");

        // Indicate that we want to save the playlist after expanding
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start service
        startService(intent);

        // Update UI
        startRefreshAnimation();
    }

    /**
     * Attach the playlist to the list view and restore the scroll position.
     */
    private void refreshList() {

        // playlistView is assigned in onCreate; calls made before then have nothing to attach to.
        if (playlistView == null) {
            return;
        }

        // If we do not have an adapter yet, then add one
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter and passes this activity as context, click
            // listener and context-menu listener. Later calls only swap the playlist into the
            // existing adapter, so the same adapter object stays attached.
            PlaylistAdapter adapter = new PlaylistAdapter
                    (this, this, this, playlist, R.layout.audio_list_row_audio476118);
            playlistView.setAdapter(adapter);
        }

        // If we have an adapter, change the data set
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now that the adapter is defined, set the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            // Restores the first fully visible row saved by savePlaybackState in onPause; 0 (the
            // top) when nothing was saved. This runs after every load or expansion as well, so the
            // list returns to the saved row each time.
            int i = prefs.getInt("listIndex", 0);
            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(i);
            }
        }

        // Auto-play after refresh

        // autoPlayTrack denotes a specific track number
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. Returning to a screen whose list is already paused therefore does not
            // restart it. Both flags are cleared either way, so auto-play is tried at most once.
            if (autoPlayTrack >= 0) {

                // If the service is stopped, or if it is paused AND the selected track
                // belongs to a different playlist, then begin playing the selected track
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Worked case: autoPlayTrack is 3, and the service is paused on another playlist,
                // so track 3 plays. If the service were paused on this same playlist, nothing
                // would play, and the flags would still be cleared.
                if (!audioService.isActive()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Turn off automatically
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            // autoPlayPending denotes "first selection"
            else {
                if (autoPlayPending) {

                    // If the service is stopped, or if it is paused AND the selected track
                    // belongs to a different playlist, then begin playing the selected track
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (!audioService.isActive()
                            || (audioService.isPaused() && !samePlaylist)) {
                        // With no specific track requested, a fresh launch starts the first row,
                        // index 0, under the same stopped-or-paused-elsewhere rule.
                        playTrack(0);
                    }

                    // Turn off after playing
                    autoPlayPending = false;
                }
            }
        }

        return;
    }

    /**
     * Create or retrieve and return app preferences
     *
     * @return SharedPreferences object or null
     */
    private SharedPreferences getAppPreferences() {

        // A named preferences file, unlike getPreferences, which Android keys by the activity
        // class. Shuffle and repeat modes stored here are therefore shared with any code that
        // opens the same file name.
        SharedPreferences prefs = null;
        prefs = getSharedPreferences
                ("com.ixtavio.pro.pubgringtonesfree.AudioActivity",
                        Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Get saved repeat mode
     *
     * @return RepeatMode object
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        // Get saved value
        Playlist.RepeatMode mode = null;
        String modeName;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // The stored string is the name() written by setRepeatMode, and it defaults to OFF
            // when none is stored. Enum.valueOf throws IllegalArgumentException for a name that is
            // not a constant of RepeatMode.
            modeName = prefs.getString
                    ("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Fallback order when no mode was read: the activity's playlist, then the service, then
        // OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Get saved shuffle mode
     *
     * @return ShuffleMode object
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        // Get saved value
        Playlist.ShuffleMode mode = null;
        String modeName;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // Stored by setShuffleMode under "PLAYLIST_MODE"; defaults to SEQUENTIAL. As with the
            // repeat mode, valueOf throws for a name that is not a ShuffleMode constant.
            modeName = prefs.getString
                    ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Save playback state
     */
    private void savePlaybackState() {

        // Nothing is saved until onCreate has created the layout manager.
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that is stored as 0.
        if (playlistLayout != null) {

            // First fully-visible item
            int firstVisible = playlistLayout.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The player state and current index are written only when a playlist
                        // exists; "listIndex" is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread, so the data is on disk
                    // before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Is the playlist playing?
     * This is distinct from the playlist being loaded in the service!
     */
    private boolean isPlaylistPlaying() {
        // True only when the service holds a playlist that matches this one. Whether a track is
        // loaded or playing is not checked.
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can we write system settings?
     *
     * @return true if we have write permission
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install time, so the
        // method reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Are we running on a device with telephony capability?
     *
     * @return true if we are on a device with telephony capability
     */
    private boolean hasTelephony() {
        // Check for telephony capability
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
        // having none, which hides the ringtone menu item and blocks TYPE_RINGTONE in setRingtone.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start refresh playlist animation
     */
    private void startRefreshAnimation() {
        // Before the options menu exists, refreshItem is null, so the request is only remembered
        // in progressPending; onCreateOptionsMenu calls this method again once it has found the
        // refresh item.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stop refresh playlist animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even when there is no menu yet, so a menu created later does
        // not start the animation.
        progressPending = false;
    }

    /**
     * Refresh the playback UI
     */
    private void refreshPlaybackUi() {

        // Track seek bar refresh
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up again on each call because onStop sets the field to null; a
        // layout without R.id.seekbar makes the whole method do nothing.
        if (seekBar != null) {

            // Can the user scan the track?
            if (audioService == null || !isPlaylistPlaying()) {
                // Idle state when the service is unbound or holds a different playlist: the seek
                // bar is disabled and at 0, the play button is shown, both times read 0:00, the
                // title shows the no-track string, blinking stops, and the rows are repainted.
                // playlistView is dereferenced without a null check, so this needs onCreate to
                // have run.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String msg = getString(R.string.no_track);
                setTrackTitle(msg);

                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar is enabled whenever this playlist is in the service, even when no track
            // is loaded yet.
            seekBar.setEnabled(true);

            // If there is a currently loaded track
            if (audioService.hasTrack()) {

                // Duration (total time)
                seekBar.setMax(audioService.getDuration());

                // Title text
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // The title is rewritten only when no title view is cached, no status text
                    // exists, or the status is the no-track placeholder, so text set by the
                    // receivers, such as an error, is kept. playTrack nulls trackTitleView to
                    // force this rewrite.
                    setTrackTitle(audioService.getTrackTitle());
                }

                // Current time
                int curPos = audioService.getPosition();
                String time;

                // The service reports -1 for an unknown position and duration; both are shown as
                // 0:00.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    time = TimeFormatter.format(curPos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                // Total time
                int totalTime = audioService.getDuration();
                String total;

                if (totalTime != -1) {
                    total = TimeFormatter.format(totalTime);
                } else {
                    total = "0:00";
                }

                setTotalTimeText(total);

                // If the service is already playing, then create a "tick"
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater chain when the service is already
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // No currently loaded track
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every refresh. Only moves made by the user
            // seek, and only while this playlist is in the service. The time label follows the
            // thumb at once rather than waiting for a position broadcast.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {

                        // Seek only when this playlist is the one playing
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        // Update time
                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play/pause buttons
            if (audioService.isPlaying()) {
                // updatePlayPauseButtons also requires this playlist to be in the service before
                // it shows the pause button.
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Save playlist
     */
    private void savePlaylist() {

        // Asks the manager to write the playlist to the same JSON file name that loadPlaylist
        // reads. setCurrentPlaylist must run before startService, because the playlist object
        // travels through that static slot and not in the intent.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager.action.SAVE",
                null, this, Audio476118_PlaylistManager.class);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476118_playlist.json");

        Audio476118_PlaylistManager.setCurrentPlaylist(playlist);

        // Start
        startService(intent);
    }

    /**
     * Start blinking the current time text
     */
    private void startTitleBlink() {
        // Used while the service is paused on this playlist, from the receiver, from
        // onServiceConnected and after a load.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stop blinking and leave the current time text visible
     */
    private void stopTitleBlink() {
        // Both the timer stop and the visibility reset need currentTimeView to be known;
        // setCurrentTimeText is what looks it up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // AndromoActivity abstract methods

    /**
     * Does the activity handle a custom window color?
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the activity type for use in analytics event details
     *
     * @return Activity type string
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        String s = "Audio";
        return s;
    }

    /**
     * Get the parent activity class names for this activity.
     *
     * @return array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {

        // Parent class names come from the activity_000_classes string array resource.
        String[] parentClassNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Is this a detail activity?
     *
     * @return true if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does this activity have a usable parent activity?
     *
     * @return true if the app has a launchable parent activity
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so all instances of this activity share one checker; the
        // "material" argument is passed through unchanged.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get the activity title for use in analytics event titles and labels.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        String s = getString(R.string.Audio476118_activity_title);
        return s;
    }

    /**
     * Populate the content view.
     */
    @Override
    protected void setContentView() {

        // The layout must contain R.id.recycler, because onCreate dereferences the RecyclerView
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Is the toolbar enabled?
     *
     * @return true if enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Method called after toolbar color found. Tints the audio controls
     * to match the toolbar.
     *
     * @param primaryColor the desired toolbar color
     * @param toolbarTheme the toolbar text/icon color
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, int toolbarTheme) {

        // -1 means no swatch color. In that case the control bar keeps its background, but
        // applyToolbarTheme still runs with the toolbar theme color.
        if (primaryColor != -1) {

            // Fetch values to tint other views
            toolbarColor = primaryColor;

            // Tint the audio controls
            LinearLayout ll = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Gather toolbar theme data
        applyToolbarTheme(toolbarTheme);
    }

    /**
     * Handle audio events from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered with LocalBroadcastManager in onStart, so it runs on the main thread.
            // isPlaylistPlaying is false while the service is unbound, so every event arriving
            // before binding completes is dropped as well.
            String action = intent.getAction();

            // Only respond to broadcast that matches the current playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            // Service state changed
            if (AUDIO_SERVICE_STATE_CHANGED.equals(action)) {

                // Every state change restarts the cache sync, so the rows' PLAYING, STREAMING,
                // PAUSED and STOPPED cache states follow the player.
                startCacheSync();
                // The STATE extra must be the name of a PlayerState constant, since valueOf throws
                // for null or an unknown name. The local playerType hides the field of the same
                // name; the field is not changed here.
                String stateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                int playerType = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                String msg;

                switch (state) {
                    // Preparing is treated like playing for the buttons, so the pause button
                    // appears before audio starts, while the seek bar and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset time
                        msg = "0:00";
                        setCurrentTimeText(msg);

                        break;

                    // seekBar can still be null if refreshPlaybackUi has not run since onStop
                    // cleared it, so it is looked up before being reset.
                    case Stopped:
                        // Reset progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset time
                        msg = "0:00";
                        setCurrentTimeText(msg);

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clears the title only when it shows real text. Example: status "Song A"
                        // becomes empty, while the no-track placeholder stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // A full refresh sets the seek bar maximum and both times, and restarts
                        // the progress ticks.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                }

                // Repaint playlist
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Current position changed
            else {
                if (AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra is treated as position 0.
                        int pos = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);

                        String timeStr = TimeFormatter.format(pos);
                        setCurrentTimeText(timeStr);
                    }
                } else {

                    // "Now playing" text changed
                    if (AUDIO_SERVICE_NPTEXT_CHANGED.equals(action)) {

                        String nowPlaying = intent.getStringExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");

                        // Empty or missing now-playing text shows the placeholder. When the
                        // service is stopped and the title is not the placeholder, the text is
                        // blanked instead. Example: stopped, status "Song A", broadcast "Song A",
                        // so the title becomes "".
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {

                            // Clear the title when stopped
                            if (audioService != null &&
                                    audioService.getPlayerState() == AudioService.PlayerState.Stopped) {

                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }

                        setTrackTitle(nowPlaying);
                    } else {
                        // TRACK_CHANGED is accepted by the filter but changes nothing here.
                        if (AUDIO_SERVICE_TRACK_CHANGED.equals(action)) {
                            // Nothing to do
                        } else {

                            // Service reported an error
                            if (AUDIO_SERVICE_ERROR.equals(action)) {

                                String err = intent.getStringExtra(
                                        "com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");

                                // Error text replaces the title; an error broadcast without a
                                // message leaves the title unchanged.
                                if (err != null) {
                                    setTrackTitle(err);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle audio cache events from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Hand a playlist to the service. If the service already holds the same list,
     * its current track and player state are carried over first.
     *
     * @param newPlaylist the playlist to hand over
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. When the service's
        // list is not isSameAs this activity's playlist and not matches the new one, the service
        // keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // When the service holds this activity's own playlist object, the index search is
                // skipped and only the player state is copied. Otherwise the service list must
                // match newPlaylist, or the method returns and leaves the service unchanged.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service's index is 4, but item 4 of newPlaylist is not the
                    // service's current item. The item is then searched for by identity and then
                    // by URI. If both searches return -1, newPlaylist keeps its own index, because
                    // isValidIndex(-1) is false.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Make sure the index still points at the track the service is playing
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(newPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service holds any playlist, so
                // newPlaylist's state reflects the service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Handing over the playlist also resets the service's start position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handle events from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED are handled almost alike. LOADED also re-saves the playlist,
            // refreshes the playback UI and restarts the pause blink, while EXPANDED ends the
            // refresh animation. NOT_LOADED falls back to an expansion.
            String action = intent.getAction();

            // Playlist loaded
            if (PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {

                // Is the service holding the same playlist that we just reloaded?
                boolean serviceIsSame = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // serviceIsSame, just above, is computed from the old playlist before it is
                // replaced, and it is true when the service holds no playlist. The saved modes are
                // read first and then override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager returns the result through its static slot; when the slot is null, a
                // LOADED broadcast changes nothing.
                Playlist loadedPlaylist = Audio476118_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update list on UI
                    refreshList();

                    // Refresh shuffle/repeat indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    // The indicators read the saved preferences again rather than the locals,
                    // which hold the same values.
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save playlist data
                    savePlaylist();

                    // When the service held the old copy of this playlist, or none at all, it is
                    // given the new object directly, on top of the handover done by
                    // updateServicePlaylist.
                    if (serviceIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh UI to show new playlist
                    refreshPlaybackUi();

                    // After a reload, the paused-time blink resumes if the service is paused on
                    // this playlist.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }

            // Playlist not loaded
            else {
                if (PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                    // No usable saved file, so the playlist is built from the resource arrays by
                    // an expansion.
                    expandPlaylist();
                }

                // Playlist expanded
                else {
                    if (PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {

                        // Is the service holding the same playlist that we just expanded?
                        boolean serviceIsSame = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                        Playlist loadedPlaylist = Audio476118_PlaylistManager.getCurrentPlaylist();

                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;

                            playlist.repeatMode = repeatMode;

                            playlist.shuffleMode = shuffleMode;

                            updateServicePlaylist(playlist);

                            // Update list on UI
                            refreshList();

                            // Refresh shuffle/repeat indicators
                            updateShuffleIndicator(getSavedShuffleMode());
                            updateRepeatIndicator(getSavedRepeatMode());

                            if (serviceIsSame) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The animation stops after every EXPANDED broadcast, whether or not a
                        // playlist was returned.
                        stopRefreshAnimation();
                    } else {

                        // Playlist saved
                        if (PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action)) {

                            // Nothing to do
                        } else {

                            // Error occurred
                            if (PLAYLIST_MANAGER_ERROR.equals(action)) {
                                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING
                                // needs action, because it is the only failure that runs while the
                                // refresh animation is on.
                                String s = intent.getStringExtra
                                        ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");

                                if (s != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                                    switch (status) {
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                            break;

                                        case ERROR_EXPANDING:
                                            // Stop refresh anim
                                            stopRefreshAnimation();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle events from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both ringtone actions are received and ignored; the receiver's registration alone
            // keeps the filter in place.
            String action = intent.getAction();

            // Ringtone set
            if (SET_RINGTONE_SERVICE_RINGTONE_SET.equals(action)) {
                // Nothing to do
            }

            // Error
            else {
                if (SET_RINGTONE_SERVICE_ERROR.equals(action)) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Play the indicated track from the playlist
     *
     * @param index track index
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The current index is set first, and the item is then read through the adapter, so
        // playback needs refreshList to have created the adapter. Without an adapter or a service,
        // only the index changes.
        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem ai = null;

        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }

        if (ai != null && audioService != null) {

            // The service gets the same playlist object. Sending startService as well as binding
            // keeps the service running after onStop unbinds it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                    index);

            // Make sure service starts!
            startService(playIntent);
            // Dropping the cached title view forces refreshPlaybackUi to write the new track's
            // title.
            trackTitleView = null;

            // serviceBinding is set before bindService so onStart does not bind a second time;
            // onServiceConnected performs the UI refresh once the connection arrives.
            if (!serviceBound) {

                // onServiceConnected refreshes the playback UI
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Set the total time text
     *
     * @param total total time text as a string, formatted "mm:ss"
     */
    private void setTotalTimeText(String total) {

        // The view is looked up lazily and cached. onStop does not clear this field, so the cached
        // view is reused afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Set the current time text
     *
     * @param current current time text as a string, formatted "mm:ss"
     */
    private void setCurrentTimeText(String current) {

        // Lazy lookup, also used by the blink timer and stopTitleBlink, which need this view to be
        // known.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Get ringtone type name
     *
     * @param type one of the ringtone type constants
     * @return ringtone type name, or exception
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display strings for messages. Any other value
        // throws IllegalArgumentException; the callers pass only TYPE_ALARM, TYPE_NOTIFICATION and
        // TYPE_RINGTONE.
        int rid;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(rid);
    }

    /**
     * Set track title
     *
     * @param title track title, or empty string
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing. It is the value the placeholder
        // checks compare against, and it is saved in the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Show or hide play/pause buttons.
     *
     * @param isPlaying true if the audio track is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Example: the service is playing a different playlist, so visible is false and this
        // screen shows play, not pause.
        final boolean visible = isPlaying && isPlaylistPlaying();

        // Switch play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Is the given URI different from the last one without usable stream info?
     *
     * @param htmlText the URI to compare to the stored one
     * @return true if the value is a different string
     */
    private boolean hasNewHtml(String htmlText) {

        // Returns false for null, and false when the URI equals lastHtml, the last live stream
        // that gave no info. Example: lastHtml is "x" and the track URI is "x", so onPrepareDialog
        // shows the basic info without fetching.
        if (htmlText == null) {
            return false;
        }

        return !htmlText.equals(lastHtml);
    }

    /**
     * Set track info for the given track and show the track info dialog
     *
     * @param track the track whose info should be shown
     * @param cast  optional, shoutcast stream information (can be null)
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo cast) {

        // The task and pending track are cleared at once, on the caller's thread; the dialog work
        // is posted to the main-thread handler.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null cast, or the very instance returned by ShoutcastInfo.empty()
                    // (compared by reference), leaves only the track title and no stream section.
                    if (cast == null || cast == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {

                        String newline = System.getProperty("line.separator");

                        // A non-empty station name goes under the title after a blank line:
                        // "Song", line break, line break, "Radio".
                        if (cast.getStationName().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + cast.getStationName();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // The stream section has five lines joined by the platform line separator:
                        // online or offline, current and total listeners, peak listeners, max
                        // listeners, and bitrate.
                        if (cast.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }

                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                cast.currentListeners, cast.totalListeners));

                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                cast.peakListeners));

                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners,
                                cast.maxListeners));

                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, cast.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Live streams have no artist, album or year, so those rows are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Update indicators for shuffle mode
     *
     * @param sm play mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode sm) {

        // SHUFFLE tints whatever drawable the indicator already shows with the active color.
        // SEQUENTIAL and any other mode reset it to the shuffle icon in the inactive color.
        final int ON_COLOR = activeColor;
        final int OFF_COLOR = inactiveColor;

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        // A layout without the shuffle indicator makes this a no-op.
        if (ib == null) {
            return;
        }

        switch (sm) {
            case SHUFFLE:
                ib.setColorFilter(ON_COLOR, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(OFF_COLOR, PorterDuff.Mode.SRC_IN);
                break;

            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(OFF_COLOR, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Update indicators for repeat mode
     *
     * @param rm play mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {

        final int ON_COLOR = activeColor;
        final int OFF_COLOR = inactiveColor;

        ImageView im = (ImageView) findViewById(R.id.indicator_repeat);

        if (im == null) {
            return;
        }

        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
        // color; OFF and any other mode show the repeat icon in the inactive color.
        switch (rm) {
            case ONE_TRACK:
                im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                im.setColorFilter(ON_COLOR, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                im.setColorFilter(color);

                im.setColorFilter(ON_COLOR, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                im.setColorFilter(OFF_COLOR, PorterDuff.Mode.SRC_IN);
                break;

            default:
                im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                im.setColorFilter(OFF_COLOR, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set shuffle mode
     *
     * @param shuffleMode the shuffle mode
     * @param toastMsg    optional toast message indicating new mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        // Set shuffle mode on Activity playlist
        if (playlist != null) {
            // Shuffling the activity's list happens only when switching to SHUFFLE; switching back
            // to SEQUENTIAL only changes the field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Only shuffle the service playlist if it's different than the activity playlist!
                boolean shuffleNeeded = (playlist == null) || (!servicePlaylist.isSameAs(playlist));

                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicators
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Persisted under "PLAYLIST_MODE", which getSavedShuffleMode reads and which the
                // expander and onClick use.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Set repeat mode
     *
     * @param repeatMode the repeat mode
     * @param toastMsg   optional toast message indicating new mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        // Set repeat on service
        if (audioService != null) {
            // The service is set through its setter, and the activity's playlist through its
            // field; both are kept in step with the saved preference.
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode on Activity playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Persisted under "REPEAT_MODE" as the enum name, which getSavedRepeatMode and the
                // repeat indicator cycle read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Tint the audio controls from the toolbar theme.
     *
     * @param themeColor Color value of the icon/text elements. If -1, then the
     *                   toolbar theme's color is used instead.
     */
    private void applyToolbarTheme(int themeColor) {

        // Set active color
        if (themeColor == -1) {
            // -1 means take the color from the toolbar_theme attribute. If that attribute resolves
            // to 0, activeColor keeps its current value, which is the field default on the first
            // call.
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                android.content.res.Resources.Theme themeCtx = ThemeUtils.themeFor(this, theme);
                themeColor = ThemeUtils.readColor(themeCtx);
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // The inactive color starts equal to the active one, and becomes a contrast color only
        // when the toolbar theme resolves.
        inactiveColor = activeColor;

        // Inactive color
        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            android.content.res.Resources.Theme themeCtx = ThemeUtils.themeFor(this, theme);
            inactiveColor = ThemeUtils.contrastColor(themeCtx, activeColor);
        }

        // Play and pause buttons
        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title and time fields
        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // Previous and forward buttons
        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat indicators
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Time fields
        TextView tv1 = (TextView) findViewById(R.id.time_total);

        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }

    }

    /**
     * Set track as ringtone, notification sound, or alarm sound
     *
     * @param index the track index
     * @param type  the ringtone type
     */
    private void setRingtone(int index, int type) {

        // External storage must be mounted
        String media = Environment.getExternalStorageState();

        // The checks run in a fixed order, and each failure shows a long toast and returns:
        // storage mounted, playlist present, valid index, not a live stream, and telephony for
        // TYPE_RINGTONE.
        if (!(Environment.MEDIA_MOUNTED.equals(media))) {

            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Get track
        if (playlist != null) {
        } else {
            // Only a missing playlist reaches here.
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            String msg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot support live streams
        if (item.source.isLive()) {

            String msg = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Forbid if telephony is unavailable and type == RINGTONE
        boolean hasTelephony = hasTelephony();

        if (!hasTelephony &&
                type == RingtoneManager.TYPE_RINGTONE) {

            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Set file as ringtone/notification
        Intent intent = new Intent(this, SetRingtoneService.class);

        // SetRingtoneService receives the item, the playlist's asset folder and the
        // RingtoneManager type; its result arrives later at SetRingtoneReceiver.
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Prepare for dialog to be shown
     *
     * @param id     dialog id
     * @param dialog dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Android calls this before every display of a managed dialog, so each
        // showDialog(DIALOG_GETTING_TRACK_INFO) starts a new fetch for pendingTrack.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:

                // pendingTrack is set by the context menu, or restored in onCreate when a fetch
                // was cut off by recreation.
                final AudioItem track = pendingTrack;

                if (track != null) {

                    if (track.source.isLive()) {

                        // A live stream is fetched only when its URI differs from lastHtml. A
                        // stream already known to give nothing goes straight to basic info with
                        // the empty stream info.
                        if (hasNewHtml(track.uri)) {
                            pendingTrack = track;
                            HtmlTrackInfoCallback callback =
                                    new HtmlTrackInfoCallback(this, track);
                            // Storing the task lets the progress dialog's cancel listener and
                            // onDestroy cancel it.
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the metadata from the asset or the remote file

                        pendingTrack = track;
                        MetadataCallback callback =
                                new MetadataCallback(this, track);

                        // Local tracks are assets. Example: folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3"; a null or empty folder opens "a.mp3".
                        if (track.isLocal()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;

                            try {
                                String fileName = track.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws when the asset is missing or stored compressed;
                                // the catch below then shows the track's own info.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                // Falls back to the title and description from the playlist, with
                                // no stream section, posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fall back to the basic track info
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are read from their URI by RemoteMetadataTask, and the
                            // result goes to the same MetadataCallback.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed on the next turn of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true and after onCreateDialog has inflated
                // trackInfoView. Each optional section's heading, divider line and value are shown
                // or hidden together.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv;

                    // Title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View rowView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    rowView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    rowView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    rowView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description exists. It is posted
                            // so scrollTo runs after the dialog's layout pass.
                            ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    private void showToast(String msg) {

        // A single Toast is reused: repeated calls replace its text instead of queueing new
        // toasts. Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Service requests
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    /**
     * Set track as ringtone, notification sound, or alarm sound. This method checks for needed
     * permissions first.
     *
     * @param requestCode ringtone audio mode
     * @param trackIndex  track index in playlist
     */
    private void setTrackAs(final int requestCode, final int trackIndex) {

        // The request is stored first because the permission answer arrives asynchronously, in a
        // dialog listener or in onRequestPermissionsResult.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission
                (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain, then request the permission if the user agrees
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, one of the context-menu group ids 1
                                        // to 3, is used as the permission request code so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio476118.this,
                                                new String[]{android.Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the explanation abandons the
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(msg, listener, cancelListener);
            }

            // Request permission
            else {
                // The menu group id doubles as the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        // Permission already granted: set the track as ringtone or alarm:
        else {
            // With permission already granted, the group id maps straight to a RingtoneManager
            // type; any other code does nothing. The pending pair is cleared either way.
            switch (requestCode) {
                case CONTEXT_MENU_ID_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ID_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to grant the write settings permission in the system settings.
     *
     * @param requestCode ringtone audio mode
     * @param trackIndex  track index in playlist
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        // Stores the request, then offers the system write-settings screen for this package. The
        // screen returns through onActivityResult with RESULT_REQUEST_WRITE_SETTINGS, which
        // retries setTrackAs.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Alert Dialog
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and tells them apart by BUTTON_POSITIVE or
        // BUTTON_NEGATIVE; the cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder
                (this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Constants and Variables
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    // Dialog IDs
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ids for the managed showDialog and removeDialog calls: 3 is the progress dialog and 2 is the
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // Track info
    TrackInfoTask trackInfoTask;                    // current track info task
    /**
     * Written by HtmlTrackInfoCallback and read by hasNewHtml; saved and restored under the
     * "LastBad7Html" key. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastHtml;                       // last live stream URI without usable info

    // Context menu group IDs
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    /**
     * Context-menu items carry the command in the group id and the track index in the item id, so
     * one MenuItem identifies both.
     */
    private static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers them only when they are null.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created first in onCreate, because onStart registers every receiver through it.
     */
    private LocalBroadcastManager broadcastManager;

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Audio service
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    private AudioService audioService;

    // Define a ServiceConnection to manage the AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            // Get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The binder is cast to ServiceBinder and its reference read; the UI is then refreshed
            // and, if the service is paused on this playlist, the time starts blinking.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            }

            // Hand our playlist to the service, or take over the service's copy
            // if it holds the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist receives ours. A matching one replaces
                // ours, so later isSameAs checks see one shared object. A different, non-empty
                // playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay a specific track?
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // The same rule as in refreshList applies: whichever of the two first has both a
                // playlist and a service consumes the auto-play flags, at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // Play first track
                        if (canAutoPlay) {
                            playTrack(0);
                        }

                        // Clear
                        autoPlayPending = false;
                    }
                }
            }

            // Refresh shuffle/repeat indicators
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, not on unbindService;
            // onStop resets the flags on a normal unbind.
            serviceBound = false;
        }
    };

    // Define a ServiceConnection to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file, merges this screen's own cache file into it, and then
            // syncs the rows with the merged state.
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476118_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private AudioCacheService cacheService;


    // Activity non-state
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached; onStop clears only trackTitleView and seekBar.
     */
    private TextView currentTimeView;       // current time view
    private TextView totalTimeView;         // total time view
    private TextView trackTitleView;        // track title view
    private ImageButton playButton;         // play button
    private ImageButton pauseButton;        // pause button
    /**
     * serviceBinding is set before each bindService and serviceBound in onServiceConnected; onStop
     * resets both only when the service was bound.
     */
    private boolean serviceBound;           // is the audio service bound?
    private boolean serviceBinding;
    private String statusText;              // title view text
    private boolean cacheBound;

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    // Activity Lifecycle
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    /**
     * Set up app
     *
     * @param savedInstanceState saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers the receivers.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio476118_activity_title);

        // The stub is replaced by the music_controls layout. Passing -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up audio controls

        // Play command
        if (playButton == null) {
            // Play, pause, previous, next, shuffle and repeat all use this activity as their click
            // listener, and onClick dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause command
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib;

        // Back (previous track)
        ib = (ImageButton) findViewById(R.id.prev);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Forward (next track)
        ib = (ImageButton) findViewById(R.id.next);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Shuffle
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Repeat
        ib = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Create the playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // No null check: the layout must contain R.id.recycler.
        playlistView.setHasFixedSize(true);

        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);

        // App color
        if (themeColor == -1) {
            // Resolved once, on first creation; later used when building the fallback share text
            // through AppResources.getLabel.
            themeColor = AppResources.resolveDefault(this);
        }

        // Read state
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            // trackInfoPending becomes true when the info dialog was showing or a fetch was
            // running, and it makes the playlist load below use a max age of 0.
            trackInfoPending = showingTrackInfo;

            lastHtml = savedInstanceState.
                    getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt
                    ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.
                    getString("StatusText");
            // Restores the title text that onSaveInstanceState stored from statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");

            refreshPending = savedInstanceState.
                    getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        // Read intent state

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The requested track is honoured only on first creation, so rotation does not replay
            // it. Below, autoPlayPending is set only for a fresh launch that did not come from a
            // notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay if new launch
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the Load/Expand service is not running, look for resource tracks
        // and set up the playlist if appropriate
        if (!Audio476118_PlaylistManager.isLoadingOrExpanding(this)) {

            // With the manager idle, the resource arrays decide the path: expandable means load
            // the saved file (expanding if that fails); otherwise the playlist is built here at
            // once.
            playlistExpandable = Playlist.fromResources
                    (this, R.array.Audio476118_track_types, R.array.Audio476118_track_files);

            // Load or expand
            if (playlistExpandable) {
                refreshPending = true;

                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when the info
                // dialog was showing or a fetch was pending.
                long threshold = 86400000L;

                if (showingTrackInfo || trackInfoPending) {
                    threshold = 0;
                }

                loadPlaylist(threshold);
            }

            // No resource tracks
            else {
                // The direct path uses the same key, modes and owner as expandPlaylist, adds
                // titles, descriptions and types from resources, and attaches the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476118/playlist_906522_714185_476118";
                Playlist.PlaylistExpander pe = expander.withResources(this,
                        R.array.Audio476118_track_files,
                        R.array.Audio476118_track_titles,
                        R.array.Audio476118_track_descriptions,
                        R.array.Audio476118_track_types);

                pe.mode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.owner = this.getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        }

        // The service may be working, so find out whether we need to
        // refresh on return

        else {

            // Refresh on return
            if (savedInstanceState == null) {

                // The manager is busy, so nothing is requested. On a fresh launch the refresh
                // action is shown only for an expandable playlist; after recreation the restored
                // flags stand.
                playlistExpandable = Playlist.fromResources
                        (this, R.array.Audio476118_track_types, R.array.Audio476118_track_files);

                refreshPending = playlistExpandable;
            }

            // Update progress
            if (Audio476118_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress shows the animation, deferred through
                // progressPending until the menu exists.
                startRefreshAnimation();
            }
        }

        // Volume keys alter music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set content ad
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, contentAdLayout);

        // Remember the display rotation
        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation of the default display.
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors
        applyToolbarTheme(-1);
    }

    /**
     * Create dialogs
     *
     * @param id dialog id
     * @return dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog creates and prepares a fresh one; with no task, the
                // cancel only closes it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;

            // Created once, and reused multiple times
            case DIALOG_TRACK_INFO:
                // Inflated once per managed dialog; trackInfoView is then filled by
                // onPrepareDialog and read by onSaveInstanceState for the scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Play the track that was clicked in the list
     *
     * @param index track index
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle clicks on the audio controls
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play works only while the service is bound. It hands over the playlist and
                // starts the current index, or 0 when there is no playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If this playlist is in the service, the service steps back. Otherwise only the
                // activity's own current index moves, and the rows are repainted to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // With the service on another playlist, next only advances the local index,
                    // with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so it follows
                // what the indicator shows.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getSavedRepeatMode()) {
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
                }
            }
        }
    }

    /**
     * Method called when an item on the context menu is selected
     *
     * @param item the selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {


        // The item id is the track index from onCreateItemContextMenu; -1 means an item not built
        // there, which goes to the base class.
        final int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        String msg;
        Toast t;

        switch (item.getGroupId()) {

            // Set as ringtone/alarm sound
            case CONTEXT_MENU_ID_RINGTONE:

                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; setTrackAs then checks storage
                    // permission before setRingtone runs.
                    if (canWriteSettings()) {
                        setTrackAs(CONTEXT_MENU_ID_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, id);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ID_NOTIFICATION_SOUND:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(CONTEXT_MENU_ID_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION_SOUND, id);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ID_ALARM_SOUND:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(CONTEXT_MENU_ID_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM_SOUND, id);
                    }
                    return true;
                }
                break;

            // Share
            case CONTEXT_MENU_ID_SHARE:

                if (shareEnabled) {

                    if (playlist != null) {
                        // Sharing uses describeItem; an empty result falls back to the app label
                        // from AppResources.
                        AudioItem selected = playlist.getItem(id);

                        if (selected != null) {
                            msg = describeItem(selected);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppResources.getLabel(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            t = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        t = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        t.show();
                    }

                    if (intent != null) {
                        startActivity(intent);

                        return true;
                    }
                }
                break;

            // Track info
            case CONTEXT_MENU_ID_TRACK_INFO:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        selected.source.isLive();

                        // Stores the track and shows the progress dialog; onPrepareDialog then
                        // starts the matching fetch.
                        pendingTrack = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and play
            case 11:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);

                    if (selected != null &&
                            selected.isDownloadable() &&
                            !selected.source.isLive()) {

                        // Download-and-play: a PLAY intent for AudioService, with the track index,
                        // playlist id, manager action prefix, title and a pending reload intent,
                        // is wrapped in a PendingIntent that the cache side fires once the file is
                        // downloaded.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String autoPlayName = selected.title;

                        //  Make intent
                        Intent i = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
                                null, this, AudioService.class);

                        i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", id);
                        i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", p.id);
                        }


                        i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio476118_PlaylistManager.getActionPrefix());

                        if (autoPlayName != null && !autoPlayName.isEmpty()) {
                            i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", autoPlayName);
                        }

                        // Intent that lets the service reload the playlist from the same file
                        Intent loadIntent = Audio476118_PlaylistManager.
                                createLoadIntent(this, "Audio476118_playlist.json");

                        PendingIntent pendingCacheIntent;
                        // A request code from IdGenerator.next is passed to each PendingIntent,
                        // because Android matches PendingIntents on the request code but not the
                        // extras. Distinct codes keep an earlier intent's extras from being
                        // reused.
                        int randId = IdGenerator.next();

                        pendingCacheIntent =
                                PendingIntent.getService(this, randId, loadIntent, 0);

                        i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                pendingCacheIntent);

                        // Intent to start playback once downloaded
                        PendingIntent pi = PendingIntent.getService(this,
                                requestCode, i, 0);

                        if (pi != null) {
                            // When bound, the cache service downloads directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the playback
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                                        selected.uri);
                                cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);

                                cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                                        pi);

                                startService(cacheIntent);
                            }
                        } else {

                            t = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);

                            t.show();
                            return true;
                        }


                        // Analytics
                        String eventType = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();

                        return true;
                    }
                }

                break;

            // Cache
            case 12:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);

                    // Cache only: the file is queued or downloaded without playback, and only for
                    // downloadable, non-live items.
                    if (selected != null && selected.isDownloadable()
                            && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selected.uri);
                        } else {

                            intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);

                            // Download, but do not auto-play
                            startService(intent);

                        }

                        return true;
                    }
                }

                break;

            // Cancel download
            case 13:

                // Cancelling a download needs the bound cache service; without it, the case falls
                // through to the final return true.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(id);

                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }

                break;

            // Play cached/stream
            case 14:
            case 15:

                // Both play variants go through playTrack.
                playTrack(id);

                // Analytics
                String eventType = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                return true;

            // Pause cached
            case 16:

                // Pause and stop act only when this playlist is in the service and the chosen row
                // is its current track.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() == id) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                    return true;
                }

                break;

            // Stop cached
            case 17:

                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() == id) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                    return true;
                }

                break;

            // Restart cached
            case 18:

                boolean notifyNeeded = false;

                // Restart on the current track seeks to 0 and resets the cached progress. On any
                // other row it only resets the cached progress, which needs the cache service. The
                // rows are repainted after either.
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.getCurrentIndex() == id) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }

                        notifyNeeded = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);

                            notifyNeeded = true;
                        }
                    }

                    if (notifyNeeded) {

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Cache delete
            case 19:

                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);

                    if (selected != null) {
                        // Deleting goes through the bound service, or through a DELETE intent when
                        // it is unbound.
                        if (cacheService != null) {
                            cacheService.deleteFile(selected.uri);
                            return true;
                        } else {
                            intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selected.uri);
                            startService(intent);

                            return true;
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A disabled command, or a lookup that fails, still ends here and reports the item as
        // handled.
        return true;
    }

    /**
     * Fill the context menu for a playlist item
     *
     * @param menu  context menu
     * @param resID track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                          int resID) {

        // List as menu(group, item, order, title)

        if (playlist == null) {
            // No menu items at all without a playlist or for an invalid index, not even a header.
            return;
        }

        String title;
        AudioItem selected = null;

        if (playlist.isValidIndex(resID)) {
            selected = playlist.getItem(resID);
        } else {
            return;
        }

        // Set header for context menu
        if (selected != null) {
            // The header shows the track title, and Track info is offered only when the item
            // exists.
            title = selected.title;
            menu.setHeaderTitle(title);

            // Track info
            title = getString(R.string.audio_context_menu_track_info);
            menu.add(CONTEXT_MENU_ID_TRACK_INFO,
                    resID, 0, title);
        }

        // Default title
        else {
            title = getString(R.string.audio_context_menu_title);
            menu.setHeaderTitle(title);
        }

        // The ringtone item also needs telephony; notification, alarm and share depend only on
        // their flags.
        if (ringtoneEnabled && hasTelephony()) {
            // Set ringtone
            title = getString(R.string.audio_context_menu_ringtone);

            menu.add(CONTEXT_MENU_ID_RINGTONE,
                    resID, 0, title);
        }

        if (notificationEnabled) {
            // Set notification sound
            title = getString
                    (R.string.audio_context_menu_notification_sound);

            menu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND,
                    resID, 0, title);
        }

        if (alarmEnabled) {

            // Set alarm sound
            title = getString
                    (R.string.audio_context_menu_alarm_sound);

            menu.add(CONTEXT_MENU_ID_ALARM_SOUND,
                    resID, 0, title);
        }

        if (shareEnabled) {
            // Share track
            title = getString(R.string.audio_context_menu_share);

            menu.add(CONTEXT_MENU_ID_SHARE,
                    resID, 0, title);
        }

    }

    /**
     * Continue a ringtone request after returning from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, a pending request is retried through setTrackAs,
        // which now checks storage permission. If permission is still missing, the request is
        // dropped.
        if (requestCode == RESULT_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continue a ringtone request after the storage permission dialog
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the menu group ids that setTrackAs used. An empty
        // grantResults array, as when the request is interrupted, or a denial does nothing. The
        // pending pair is cleared for every code, including the ones passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Start up/bind as necessary
     */
    @Override
    protected void onStart() {
        // Binds the audio and cache services if not already bound, and registers the three local
        // receivers. refreshPlaybackUi at the end shows the idle state until the service connects.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio Service
        if (!serviceBound && !serviceBinding) {

            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent intent =
                    new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver
        if (audioReceiver == null) {
            // CATEGORY_DEFAULT is added so broadcasts that carry that category still match;
            // LocalBroadcastManager applies the same category rule as the system.
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_STATE_CHANGED);
            filter.addAction(AUDIO_SERVICE_NPTEXT_CHANGED);
            filter.addAction(AUDIO_SERVICE_POSITION_CHANGED);
            filter.addAction(AUDIO_SERVICE_TRACK_CHANGED);
            filter.addAction(AUDIO_SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver
                        (audioReceiver, filter);
            }
        }

        // Set up ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_SERVICE_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver
                        (ringtoneReceiver, filter);
            }
        }

        // Set up playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver
                        (playlistReceiver, filter);
            }
        }

        // Refresh playback UI
        refreshPlaybackUi();
    }

    /**
     * Save the playlist, unbind and unregister receivers
     */
    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // cache sync is cancelled, and the services are unbound.
        super.onStop();

        // Save list if it needs to be saved
        if (playlistExpandable &&
                !Audio476118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver
                    (audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver
                    (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove playlist receiver

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver
                    (playlistReceiver);
            playlistReceiver = null;
        }

        // Clear ui refs
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Save position, etc.
     */
    @Override
    protected void onPause() {
        // Saves the list position that refreshList restores from "listIndex".
        super.onPause();

        // Save list state
        savePlaybackState();

        // Reset retainingInstance
        retainingInstance = false;
    }

    /**
     * Create options menu
     *
     * @param menu action bar menu
     * @return true to display menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Always show share option as an action

        if (shareMenuEnabled) {
            // The share item is always shown as an action with the share icon when enabled, and
            // removed otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction
                        (MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get refresh item
        if (refreshPending) {
            // The refresh action exists only when refreshPending is true. Finding it here lets a
            // deferred refresh animation start now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Prepare options menu: check the current shuffle and repeat modes.
     *
     * @param menu action bar menu
     * @return true to display menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu sub;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            sub = item.getSubMenu();

            if (sub != null) {

                // Select the correct item
                Playlist.ShuffleMode sm = getSavedShuffleMode();

                // Menu checks follow the saved modes: SEQUENTIAL checks off and anything else
                // checks on; the repeat modes map to off, single and all.
                int id = (sm == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem checked = sub.findItem(id);

                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            sub = item.getSubMenu();

            if (sub != null) {

                // Select the correct item
                Playlist.RepeatMode rm = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (rm) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checked = sub.findItem(id);

                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle Options menu selection
     *
     * @param item menu item
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast t = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);

                t.show();

                break;

            // The list position is saved first, so the reloaded list scrolls back to it.
            case R.id.refresh:

                // Save current list position
                savePlaybackState();

                // Start refresh and send intent
                expandPlaylist();

                // Analytics
                String eventType = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;

            case R.id.share:

                String msg = "";

                // Prefers the service's loaded track, even from another playlist: its title if it
                // is real text, plus the URI for remote items. Example: "Song" from a remote URI
                // gives the listening_to text followed by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {

                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += current.uri;
                    }
                }

                // Otherwise, use the info returned from the playlist:
                else {
                    // With no loaded service track, the playlist's current item is described
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }

                // If we have no msg at all, then say "I am listening to App".
                msg = (msg.length() == 0) ?
                        getString(R.string.listening_to,
                                AppResources.getLabel(this, themeColor)) : msg;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:

                // Shuffle choices are applied here and then also passed to the base class, since
                // handled is set to false.
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        break;

                    case R.id.shuffle_mode_off:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        break;
                }

                // Also passed on to the base class
                handled = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:

                // An unrecognised repeat id stays OFF; without a playlist the base class gets the
                // item.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    switch (item.getItemId()) {
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // Other actions
            default:
                handled = false;
                break;
        }   // Options item switch


        // Complete handling
        if (handled) {
            return true;
        } else {
            // Items not handled here, and the shuffle items, are offered to the base class.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private String describeItem(AudioItem ai) {

        // Example: title "Song", artist "A", album "B" gives "Song (A, B)". Title only gives
        // "Song". A remote item appends a space and its URI. No title gives just the URI. A null
        // item gives an empty string. Every result is wrapped in the listening_to string.
        String trackInfo = "";

        if (ai != null) {

            String title = ai.title;
            String album = "";
            String artist = "";
            String year = "";

            if (title != null && title.length() > 0) {
                artist = ai.artist;
                album = ai.album;
                year = ai.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Add metadata if available
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";

                    if (hasArtist) {
                        trackInfo += artist;

                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }

                    // No artist
                    else {
                        if (hasAlbum) {
                            trackInfo += album;

                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackInfo += year;
                            }
                        }
                    }

                    trackInfo += ")";
                }

                // No metadata
                else {
                    trackInfo = title;
                }

                // Remote track: append the URI
                if (ai.isRemote()) {

                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += ai.uri;
                }

            }

            // No title: show URI
            else {

                String uri = ai.uri;

                if (uri != null && uri.length() > 0) {
                    trackInfo = ai.uri;
                }
            }
        }

        String msg = getString(R.string.listening_to, trackInfo);
        return msg;
    }

    /**
     * Cancel the track info task and clear references
     */
    @Override
    protected void onDestroy() {

        // Clear any running track info task
        if (trackInfoTask != null) {
            // Cancels a running metadata or stream-info fetch and clears the track and service
            // references.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Remove service ref
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Save track info state, etc.
     *
     * @param state saved state
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // The pending track is saved only while a fetch is running; onCreate then resumes it by
        // showing the info flow again.
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise none is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Save the scroll position
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * Mark that the instance is being retained.
     *
     * @return retained object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reload or re-expand the playlist when coming back
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
        // SAVED a load with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Audio476118_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }


    // AndromoActivity support

    /**
     * Add ad(s) to the AdLayout
     */
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        // Set content ad
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, contentAdLayout);
    }

    /**
     * Receives the stream information fetched for a live track
     */
    private class HtmlTrackInfoCallback implements HtmlFetchTask.ResponseCallback {

        /**
         * Holds the activity and the track that the fetch was started for.
         */
        private final Audio476118 activity;
        private final AudioItem track;

        /**
         * Create callback
         *
         * @param a  parent activity
         * @param ad caller's track
         */
        HtmlTrackInfoCallback(Audio476118 a, AudioItem ad) {
            activity = a;
            track = ad;
        }

        @Override
        public void onResponseReady(final ShoutcastInfo cast) {

            // Remember the stream that gave no usable information
            if (cast == null || cast == ShoutcastInfo.empty()) {
                // Records a stream that gave no usable info, so hasNewHtml skips fetching it
                // again.
                activity.lastHtml = track.uri;
            }

            activity.showTrackInfo(track, cast);
        }

        @Override
        public void onResponseError(final int errorCode) {
            // Errors are treated as an empty response, so the basic track info is still shown.
            onResponseReady(null);
        }
    }

    /**
     * Receives the metadata read from an asset or a remote file
     */
    private class MetadataCallback implements MediaMetadataTaskCallback {

        private final Audio476118 activity;
        private final AudioItem track;

        /**
         * Create callback
         *
         * @param a  parent activity
         * @param ad caller's track
         */
        MetadataCallback(Audio476118 a, AudioItem ad) {
            activity = a;
            track = ad;
        }

        @Override
        public void onMetadataReceived(final String title, final String artist, final String album,
                                        final String year, final String description) {

            // Clears the task and pending track at once. The dialog work then runs on the main
            // thread through the activity's handler.
            activity.trackInfoTask = null;
            activity.pendingTrack = null;

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // An empty or missing metadata title falls back to the playlist title, and the
                    // description always comes from the playlist item.
                    activity.trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = track.description;
                    activity.trackInfoScrollY = 0;

                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }

        @Override
        public void onIOException(final IOException e) {
            // A read failure shows the track's own title and description with empty artist, album
            // and year.
            onMetadataReceived(null, null, null, null, null);
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        // The previous task is cancelled, and its loop stops at the next isCancelled check.
        // AsyncTask.execute runs tasks one after another, so the new one starts after it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads its playlist,
        // service and cache service.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings the cache state of the playlist items up to date
     */
    final class CacheSyncTask extends AsyncTask {

        Audio476118 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's references once on the background thread; no work is done
            // without a playlist and a bound cache service.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            boolean needsRefresh = false;

            if (playlist != null && activity.cacheService != null) {

                final boolean KEEP_CACHED_ENABLED = CacheSettings.isKeepCached();
                final boolean AUTODOWNLOAD_ENABLED = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.matches
                            (audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty item,
                    // so isSameTrack cannot match any row.
                    AudioItem ctiCurrent = playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    final int num = playlist.size();

                    for (int i = 0; i < num && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        CacheItem cached = null;

                        if (item != null) {
                            String path = item.uri;
                            boolean ctiSameTrack = item.isSameTrack(ctiCurrent);

                            // Only tracked items are reconciled. A kept item keeps its flag only
                            // while keeping is enabled and its cache file exists; otherwise the
                            // flag is cleared.
                            if (activity.cacheService.isTracked(path)) {
                                cached = activity.cacheService.getCacheItem(path);

                                // Kept items lose the flag when the file is gone
                                // or keeping is switched off
                                if (cached.kept) {

                                    if (KEEP_CACHED_ENABLED &&
                                            activity.cacheService != null &&
                                            cached.path != null &&
                                            cached.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cached.path)).exists()) {
                                        // Nothing to do
                                    } else {
                                        activity.cacheService.setKept(path, false);
                                        needsRefresh = true;
                                    }
                                }

                                // Downloaded items are kept if the file exists, otherwise reset
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded item with an existing file becomes kept when
                                    // keeping is enabled; otherwise it is reset to NONE.
                                    if (KEEP_CACHED_ENABLED &&
                                            activity.cacheService != null &&
                                            cached.path != null &&
                                            cached.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cached.path)).exists()) {
                                        activity.cacheService.setKept(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                // Requeue interrupted downloads
                                if (AUTODOWNLOAD_ENABLED &&
                                        cached.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }

                                // Items no longer playing
                                else if (cached.state == CacheItem.CacheState.PLAYING ||
                                        cached.state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track of this playlist is turned into
                                    // STOPPED.
                                    if (!playlistIsPlaying || !ctiSameTrack) {

                                        activity.cacheService.setStatus
                                                (path, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // Mark the track currently loaded in the service
                            if (playlistIsPlaying && ctiSameTrack) {

                                // The current track is marked STREAMING or PLAYING while playing,
                                // and PAUSED while paused; a stopped service leaves its mark as it
                                // is.
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {

                                    state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setStatus(path, state);
                                    needsRefresh = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus
                                            (path, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the kept and downloaded
                    // states are reconciled, and continue skips rows that need no change.
                    final int num = playlist.size();

                    for (int i = 0; i < num && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cached = activity.cacheService.getCacheItem(path);

                                if (cached.kept) {
                                    if (KEEP_CACHED_ENABLED &&
                                            activity.cacheService != null &&
                                            cached.path != null &&
                                            cached.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cached.path)).exists()) {
                                        continue;
                                    }

                                    activity.cacheService.setKept(path, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (KEEP_CACHED_ENABLED &&
                                            activity.cacheService != null &&
                                            cached.path != null &&
                                            cached.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cached.path)).exists()) {
                                        activity.cacheService.setKept(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }


            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean autoReload = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            // Refresh the adapter
            if (autoReload && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
