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
 * The activity is its own click listener for the control buttons, and also the listener for row
 * clicks and row context menus from PlaylistAdapter, so every user action on the screen comes back
 * to a method of this class.
 */
public class Audio476130 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One instance shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it with AppResources.resolveDefault; the share actions use
     * it to get the app label when there is no track text to share.
     */
    int appResourceId = -1;

    /**
     * Set in onCreate only on a fresh start that did not come from a notification; whichever of
     * refreshPlaylistView or the service connection first finds both a playlist and a service
     * plays track 0 and clears it, so it acts at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state; -1 means no request, and it is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onServiceConnected and unbind or disconnect; playTrack and onStop decide from
     * it whether to bind or unbind.
     */
    private boolean bound = false;
    /**
     * Set when a bind to the audio service has been asked for, so onStart does not bind a second
     * time while the first bind is still pending; onStop resets it with bound.
     */
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These feature switches decide which entries the row context menu offers and which actions
     * onContextItemSelected carries out; shareAsAction decides whether the share menu item stays
     * in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true for playlists
     * that need expanding and survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * One toast is reused by showToast so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * The cached views below are looked up lazily on first use; onStop clears titleView and
     * seekBar, and playTrack clears titleView, so the next use finds them again in the current
     * layout.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick; because it starts false, the first tick after a pause hides the
     * time label and the next shows it again.
     */
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been found yet, in which case the tick does nothing and
            // blinkOn keeps its value.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The activity's playlist; onServiceConnected replaces it with the service's own copy when the
     * two match, so both sides then share one cursor and one player state.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded by
     * Audio476130_PlaylistManager; this drives the load request in onCreate, the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Tracks the cache service binding so onStart binds once and onStop unbinds only what was
     * bound.
     */
    private boolean cacheBound;
    private CacheHelper cacheHelper;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache sync runs: startCacheSync cancels the current task before starting a new
     * one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

	/**
	 * The fields from here to trackInfoDescription are the text shown in the track-info dialog
	 * (dialog 2); they are saved and restored with the instance state so the dialog shows the same
	 * content after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching; null means no fetch is pending, and
	 * onPrepareDialog shows an error toast instead of starting a task.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata or HTML fetch; it is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and set to null when the fetch reports back.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI that isNewHtml compares against: a live track with exactly this URI skips
     * the HTML fetch and gets empty station info; it is saved and restored under "LastBad7Html".
     */
    volatile String badHtml;
    /**
     * True while the track-info dialog should be shown; its OK and cancel handlers set it back to
     * false, and onCreate uses it to pick a zero age limit for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Receives the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop, and redraws the control bar and list rows to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts describe whatever playlist the service holds; when that is not this
            // activity's playlist, the controls here are left untouched.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change restarts the cache sync so the rows' cache states (playing,
                // streaming, paused, stopped) follow the player.
                startCacheSync();
                String state = intent
                        .getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra(
                        "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown STATE extra, so the service must
                // send one of the PlayerState names.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is starting: take its title from the service, show the pause
                    // button and reset the seek bar and current time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing reloads duration, position and title from the service and
                        // restarts the one-second progress updates.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink until play or
                    // stop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar reference may have been cleared in onStop, so it is looked
                        // up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop, unless it already shows the "no
                        // track" placeholder, which is left in place.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // All rows are rebound so each one picks up the new player state for the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position uses the same units as the duration given to setMax in
                // updatePlaybackUi, so it moves the thumb directly and is formatted as the current
                // time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" placeholder; a non-empty text is
                // replaced by an empty title when the service has stopped and the label does not
                // already show the placeholder, so a stopped player shows no leftover title.
                String text = intent
                        .getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a finished load or expand replaces the playlist,
     * a failed load falls back to expanding, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one that matches the current playlist, in which case the
                // service is switched to the new playlist below and starts from position 0.
                boolean replaceQueue = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist))) {
                    replaceQueue = true;
                }
                // The user's current modes are read before the swap so the loaded playlist takes
                // them over instead of the modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through the static getLastPlaylist slot rather
                // than in the intent; a null result leaves the screen unchanged.
                Playlist pl = Audio476130_PlaylistManager
                        .getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written straight back through the manager; the expand
                    // path has no such call because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    requestSavePlaylist();
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again, since updatePlaybackUi does not start it.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded playlist, but without saving and without
                // updatePlaybackUi, and the refresh spinner is stopped afterwards whether or not a
                // playlist came back.
                boolean replaceQueue = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist))) {
                    replaceQueue = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio476130_PlaylistManager
                        .getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown STATUS name; only ERROR_EXPANDING has handling,
                // which stops the spinner that expandPlaylist started. PLAYLIST_SAVED gets no
                // handling.
                String status = intent
                        .getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both colors start at the same constant and are replaced by applyColors; play, pause,
     * previous, next and the time and title labels use the active color, the shuffle and repeat
     * indicators use the inactive one while off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it still
     * refers to the service after unbind or disconnect.
     */
    private AudioService audioService;
    /**
     * Background color of the control bar, taken from the toolbar swatch when one is ready.
     */
    private int swatchColor;
    /**
     * True when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is there, and it is saved with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * The sound type request (1 ringtone, 2 notification, 3 alarm) and row index that wait while
     * permission dialogs, the system settings screen or the permission result are pending; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Text last shown as the track title; kept even when the label is missing, saved with the
     * instance state and compared with the "no track" placeholder to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Returns the repeat mode: the stored "REPEAT_MODE" preference wins, with OFF when nothing is
     * stored; the playlist, then the service, then OFF are used only if the preferences object is
     * null. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF
                                    .name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" and
     * defaulting to SEQUENTIAL; the playlist and service are only consulted when the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Row clicks play the tapped track; negative positions such as -1 are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu: the group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions give an empty menu, and a null item gets
     * a generic header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a phone radio the ringtone entry is left out, matching the refusal in
            // setSoundFromTrack.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Colors the control bar: with -1 the active color comes from the toolbar theme, otherwise the
     * given color is used; the inactive color is the theme's contrast color against the active
     * one, or the active color itself when no toolbar theme is set.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils
                    .resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.readColor(
                        ThemeUtils.themeFor(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.contrastColor(
                    ThemeUtils.themeFor(this, toolbarThemeId), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays: an expander with the playlist key, the
     * current modes and this class as owner builds a playlist that becomes the manager's last
     * playlist, then the manager is asked to expand it from the four arrays and save it
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio476130/playlist_906522_714185_476130";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        // The built playlist is stored as the manager's last playlist before the EXPAND intent is
        // sent.
        Audio476130_PlaylistManager
                .setLastPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476130_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476130_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476130_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476130_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476130_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" leaving out missing parts and the parentheses when all
     * three are missing, adds the URI for remote items, and falls back to the URI alone when there
     * is no title; the result is passed to the listening_to string. Example: title "Intro", album
     * "Menu", artist "Band" gives "Intro (Menu, Band)".
     */
    private String getNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            boolean hasTitle = false;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (item.title != null && item.title.length() > 0) {
                hasTitle = true;
            }
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (hasTitle) {
                boolean firstParen = false;
                itemText += item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " ";
                    itemText += "(";
                    firstParen = true;
                }
                if (hasAlbum) {
                    itemText += album;
                    if (hasArtist) {
                        itemText += ", ";
                        itemText += artist;
                    }
                    if (hasYear) {
                        itemText += ", ";
                        itemText += year;
                    }
                } else if (hasArtist) {
                    itemText += artist;
                    if (hasYear) {
                        itemText += ", ";
                        itemText += year;
                    }
                } else if (hasYear) {
                    itemText += year;
                }
                if (firstParen) {
                    itemText += ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Maps RingtoneManager type constants to a label for messages; any value other than 1, 2 or 4
     * throws IllegalArgumentException, so callers must pass one of the three RingtoneManager
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int messageId = R.string.ringtone;
        switch (soundType) {
            case 1:
                messageId = R.string.ringtone;
                break; // android.media.RingtoneManager.TYPE_RINGTONE
            case 2:
                messageId = R.string.notification_sound;
                break; // android.media.RingtoneManager.TYPE_NOTIFICATION
            case 4:
                messageId = R.string.alarm_sound;
                break; // android.media.RingtoneManager.TYPE_ALARM
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(messageId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks through the shared parentChecker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, unlike the list position
     * in saveListState, which uses getPreferences and so a file named after this activity class.
     */
    private SharedPreferences getAppPrefs() {
        SharedPreferences preferences = getSharedPreferences(
                "com.ixtavio.pro.pubgringtonesfree.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
     * milliseconds; onCreate passes 0 when the track-info dialog is involved and one day
     * (86,400,000 ms) otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second one triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.LOAD",
                null, this, Audio476130_PlaylistManager.class);
        intent.putExtra(
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476130_playlist.json");
        intent.putExtra(
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is placed in the manager's static slot first, and then the manager is
     * asked to write it to the same JSON file that requestPlaylistLoad reads.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.SAVE",
                null, this, Audio476130_PlaylistManager.class);
        intent.putExtra(
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476130_playlist.json");
        Audio476130_PlaylistManager
                .setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second step of setting a sound: remembers the request, and if external storage writes are
     * not granted it either explains first or asks directly, returning so that
     * onRequestPermissionsResult can finish with the remembered index. With the permission already
     * held it maps request 1, 2 or 3 to the ringtone, notification or alarm type, sets the sound
     * and clears the pending values.
     */
    private void requestSoundPermission(int reqCode, int index) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = index;
        if (!(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with the pending request code so the
                                // answer comes back to the matching case; cancel or any other
                                // button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio476130.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                        }
                );
                return;
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                reqCode);
                return;
            }
        }
        switch (reqCode) {
            case 1:
                setSoundFromTrack(index,
                        android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(
                        index,
                        android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(index,
                        android.media.RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not change system settings: remembers the request, and on OK
     * opens the system screen that grants that right with request code 50; onActivityResult then
     * continues with requestSoundPermission.
     */
    private void requestWriteSettingsPermission(int reqCode, int index) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                }
        );
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time and swapping the
     * playlist afterwards, scrolls back to the saved row, and then carries out a pending autoplay
     * once both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Without a recycler view nothing is shown, and a pending autoplay waits for the service
        // connection.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(
                            this, this,
                            this, playlist,
                            R.layout.audio_list_row_audio476130));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The saved row comes from saveListState; 0 is used when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is idle, or paused while its playlist does not
            // match this one; a service paused on this same playlist is left alone. The requested
            // track wins over track 0.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = playlist
                        .matches(audioService.getPlaylist());
                if (!audioService.isActive()
                        || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    boolean playlistChanged = playlist
                            .matches(audioService.getPlaylist());
                    if (!audioService.isActive()
                            || (audioService.isPaused() && !playlistChanged)) {
                        playTrack(0);
                    }
                }
            }
            // Cleared once playlist and service are both present, whether or not a track was
            // started, so a later refresh does not autoplay again.
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index; commit writes synchronously before the activity
     * is paused or refreshed.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both time setters look their label up on first use and skip silently when the layout has no
     * such label.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, then
     * shows the message if it is not empty; callers from the options menu pass null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, reshuffling
     * each when the mode is SHUFFLE, then updates the indicator and preferences and shows the
     * message if it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPl = null;
        if (audioService != null) {
            sPl = audioService.getPlaylist();
        }
        if (sPl != null) {
            sPl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not reshuffled when isSameAs reports it as the
                // activity's playlist, which was just shuffled above.
                if (playlist == null || !sPl.isSameAs(playlist)) {
                    sPl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Final step of setting a sound: needs mounted external storage, a playlist, a valid index, an
     * item that is not a live stream, and a phone radio when the type is ringtone. When all hold,
     * SetRingtoneService gets the item, the playlist folder and the type; each failed check shows
     * its own long toast instead.
     */
    private void setSoundFromTrack(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony()
                            || soundType != android.media.RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service holds a playlist that matches this activity's playlist; most UI
     * updates and broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist
                .matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, changing system sounds needs the separately granted write-settings right; on
     * older versions the install-time permission is enough.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; dismissing the
     * dialog without a button calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                              dialogListener,
                                      DialogInterface.OnCancelListener
                                              cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Expands the refresh item's action view as a busy indicator; before the menu exists it only
     * records the wish in startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean animationStarted = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            animationStarted = true;
        }
        startProgressWhenReady = !animationStarted;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the label cannot be found, so the saved state and the
     * placeholder checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a track: moves the playlist cursor, takes the item from the adapter (recyclerView
     * must already be set up in onCreate), hands the playlist to the service and sends the play
     * intent with the index. Without a row item or a bound service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio476130.this,
                        audioService.getClass());
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the title label is looked up again on the next update.
                titleView = null;
                // When bound the UI refreshes now; otherwise a bind with the same play intent is
                // requested and onServiceConnected refreshes the UI later.
                if (bound) {
                    updatePlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only tints the indicator with the active color; SEQUENTIAL and any other
            // value restore the shuffle icon tinted with the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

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

    private void updatePlayButtons(boolean showPause) {
        // The pause button shows only when asked for and the service is on this playlist;
        // otherwise play shows. Both buttons are looked up on first use.
        boolean isPlayingPlaylist = (showPause && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been found; afterwards it stops the timer and
        // leaves the label visible, so a blink that ended on a hidden tick does not hide the time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the seek bar
     * is enabled and set from the duration and position, the title is filled in if still empty,
     * and the one-second progress updates start if playing; otherwise everything resets to zero
     * and the "no track" placeholder.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call, since onStop clears the reference and the layout may have
        // been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // The service title replaces only a missing label, missing text or the
                    // placeholder, so a title set from a broadcast or an error is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00; the same applies to
                    // a -1 duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A service on this playlist without a loaded track keeps the bar enabled but
                    // at zero.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; setProgress calls from broadcasts and the progress
                        // runnable are ignored here. The label follows the drag even when the
                        // service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // All rows are rebound so none keeps a playing or paused look after the service
                // has left this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown values show the plain repeat icon in the inactive color, ALL_TRACKS
            // the plain icon in the active color, and ONE_TRACK the repeat-one icon in the active
            // color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Back from the settings screen: if the app may now write settings and a request
                // is still pending, the flow goes on to the storage permission step; if the right
                // was not given, the request is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; play, pause and stop go through intents to the audio
     * service and need it to be bound, while previous and next only move the local cursor when the
     * service is on another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, and the intent
                    // carries the cursor's index, or 0 without a playlist, so play resumes from
                    // the selected row.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                // When the service is not on this playlist, previous and next only move this
                // playlist's cursor and redraw the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced
                // with a toast.
                switch (getRepeatMode()) {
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
     * Runs the context menu action: the item id is the row index and the group id picks the
     * action. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 handle
     * downloading, cached files and playback of one row; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audio = null;
            switch (item.getGroupId()) {
                // Sound requests go through the write-settings step first when needed and the
                // storage permission step after that; both remember the request in
                // pendingRequestCode and pendingTrackIndex.
                case 1:
                /* RequestPermissionResult 1 = ringtone,
                   2 = notification sound,
                   3 = alarm sound */
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audio = playlist.getItem(index);
                            if (audio != null) {
                                String nowPlaying = getNowPlayingText(audio);
                                // The share text falls back to the app label when the formatted
                                // text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            AppResources.getLabel(this, appResourceId));
                                }
                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audio = playlist.getItem(index);
                        if (audio != null) {
                            audio.source.isLive();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // the progress dialog is shown.
                            gettingTrackInfo = audio;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        audio = playlist.getItem(index);
                        if (audio != null) {
                            // Download then play: builds a play intent for this row with the
                            // playlist id, the manager's action prefix, the title and a pending
                            // intent that reloads the saved playlist, and gives it as a pending
                            // intent to the cache service, which plays the track once the download
                            // is done. Live or non-downloadable items fall through to the final
                            // true.
                            if (audio.isDownloadable() && !audio.source.isLive()) {
                                int requestCode = IdGenerator.next();
                                Playlist listRef = playlist;
                                String title = audio.title;
                                Intent playIntent = new Intent(
                                        "com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
                                        null, Audio476130.this,
                                        AudioService.class);
                                playIntent
                                        .putExtra(
                                                "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                                                index);
                                playIntent
                                        .putExtra(
                                                "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                                                0);
                                if (listRef != null) {
                                    playIntent
                                            .putExtra(
                                                    "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
                                                    listRef.id);
                                }
                                playIntent
                                        .putExtra(
                                                "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio476130_PlaylistManager
                                                        .getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent
                                            .putExtra(
                                                    "com.ixtavio.pro.pubgringtonesfree.extra.TITLE",
                                                    title);
                                }
                                Intent message = Audio476130_PlaylistManager
                                        .createLoadIntent(Audio476130.this,
                                                "Audio476130_playlist.json");
                                // Each PendingIntent gets a fresh IdGenerator request code;
                                // Android treats PendingIntents with equal intents and equal
                                // request codes as one, so shared codes would reuse an older
                                // pending intent.
                                PendingIntent pendingLoadIntent = PendingIntent
                                        .getService(Audio476130.this,
                                                IdGenerator.next(), message, 0);
                                playIntent
                                        .putExtra(
                                                "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                                pendingLoadIntent);
                                PendingIntent pendingPlayIntent = PendingIntent
                                        .getService(Audio476130.this,
                                                requestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audio.uri,
                                                false, true,
                                                pendingPlayIntent);
                                    } else {
                                        // Without a bound cache service the same request goes out
                                        // as a DOWNLOAD intent with autoplay and the pending play
                                        // intent.
                                        Intent cacheIntent = new Intent(
                                                "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent
                                                .putExtra(
                                                        "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                                                        audio.uri);
                                        cacheIntent
                                                .putExtra(
                                                        "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY",
                                                        true);
                                        cacheIntent
                                                .putExtra(
                                                        "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                                                        pendingPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(Audio476130.this,
                                            errorMessage, Toast.LENGTH_LONG)
                                            .show();
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audio = playlist.getItem(index);
                        if (audio != null) {
                            // Queues a download without playing: a bound cache service gets
                            // enqueueDownload, otherwise a DOWNLOAD intent with autoplay false is
                            // sent.
                            if (audio.isDownloadable() && !audio.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audio.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent
                                            .putExtra(
                                                    "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                                                    audio.uri);
                                    cacheIntent.putExtra(
                                            "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the action
                    // ends at the final true with no effect.
                    if (playlist != null && audioCacheService != null) {
                        audio = playlist.getItem(index);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current track and the service
                    // holds a playlist that matches this one; otherwise they end at the final
                    // true.
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = playlist
                                .matches(audioService.getPlaylist());
                        boolean contains = index == playlist.getCurrentIndex();
                        if (playlistChanged && contains) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, Audio476130.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = playlist
                                .matches(audioService.getPlaylist());
                        boolean contains = index == playlist.getCurrentIndex();
                        if (playlistChanged && contains) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, Audio476130.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Restart from the beginning: on the service's current track it seeks to 0
                        // and resets the cached progress; on another row only the cached progress
                        // is reset. Rows are redrawn when anything changed.
                        boolean refresh = false;
                        boolean playlistChanged = playlist
                                .matches(audioService.getPlaylist());
                        boolean contains = index == playlist.getCurrentIndex();
                        if (playlistChanged && contains) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress2(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress2(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file through the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    if (playlist != null) {
                        audio = playlist.getItem(index);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audio.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent
                                        .putExtra(
                                                "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                                                audio.uri);
                                startService(cacheIntent);
                                return true;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group ends here with true, including the cases whose checks failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the controls into their stub, wires the buttons and the list,
     * restores the saved dialog and title state, reads autoplay hints from the launch intent,
     * chooses where the playlist comes from and applies theme colors. Service binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio476130_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check here and in playTrack, so audio_main must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appResourceId == -1) {
            appResourceId = AppResources.resolveDefault(this);
        }

        // Remembers whether a track-info fetch was running before the restart, so the playlist
        // load below can use a zero age limit.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            badHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a first create; after rotation the track is not
            // started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file (age limit 0 with track info involved, one day otherwise), and any other playlist
        // is built directly from the four resource arrays and shown at once.
        if (!Audio476130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .fromResources(this,
                            R.array.Audio476130_track_types,
                            R.array.Audio476130_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo
                        || restoredShowingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist
                        .PlaylistExpander(this);
                expander.playlistKey = "Audio476130/playlist_906522_714185_476130";
                expander = expander
                        .withResources(this,
                                R.array.Audio476130_track_files,
                                R.array.Audio476130_track_titles,
                                R.array.Audio476130_track_descriptions,
                                R.array.Audio476130_track_types);
                expander.mode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = this.getClass()
                        .getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start only works out the flags, the running job's
            // broadcast delivers the playlist, and an expand in progress gets the spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .fromResources(this,
                                R.array.Audio476130_track_types,
                                R.array.Audio476130_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio476130_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
                .loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies a swatch-based color.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress shown
     * while the info is fetched; onPrepareDialog fills the first and starts the fetch for the
     * second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both closing paths clear the flag so the dialog is not
                                        // shown again after rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next request builds a fresh one; if no task is set, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed when
        // shareAsAction is false.
        if (shareAsAction) {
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
        // The refresh item exists only for expandable playlists; if a spinner was asked for before
        // the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager
                .loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch so its callback does not show dialogs on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled also go to the superclass, which decides
     * the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so refreshPlaylistView can
                // scroll back to it once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio476130.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items are not marked handled, so the superclass is also asked about
            // them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items take effect only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's current title unless it is empty or the "no
                // track" placeholder, with the URI added for remote items; without a service track
                // it uses the playlist's current item, and as a last resort the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppResources.getLabel(this, appResourceId));
                }
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved on each pause, so they survive leaving
        // the screen.
        saveListState();
        retaining = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * background fetch that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, station, description) shows its heading,
                // divider and text only when its value is not empty, and hides all three
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View divider;
                    View header;
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    divider = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the description has not been laid
                                // out yet; scrolling at once would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing dialog 3 starts the fetch. Live streams go through HtmlFetchTask unless
            // their URI is the one held in badHtml; other tracks read metadata from an asset or a
            // remote URI. Every path ends in showTrackInfo, in the metadata callback's posted swap
            // or in a posted error that removes the dialog.
            case 3:
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.source.isLive()) {
                        // Live streams fetch station info over HTTP unless the URI is null or
                        // equals badHtml, in which case the dialog opens right away with empty
                        // station info.
                        if (isNewHtml(gettingTrackInfo.uri)) {
                            final AudioItem audio = gettingTrackInfo;
                            gettingTrackInfo = audio;
                            HtmlFetchTask.ResponseCallback callback = new HtmlFetchTask.ResponseCallback() {
                                @Override
                                public void onResponseReady(ShoutcastInfo info) {
                                    showTrackInfo(audio, info);
                                }

                                @Override
                                public void onResponseError(int errorCode) {
                                    // A failed fetch still opens the dialog, with empty station
                                    // info.
                                    showTrackInfo(audio, ShoutcastInfo.empty());
                                }
                            };
                            trackInfoTask = new HtmlFetchTask(callback);
                            trackInfoTask.execute(new String[]{audio.uri});
                        } else {
                            showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem audio = gettingTrackInfo;
                        gettingTrackInfo = audio;
                        MediaMetadataTaskCallback metadataCallback = new MediaMetadataTaskCallback() {
                            @Override
                            public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audio.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = description != null && description.length() > 0 ? description : audio.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onIOException(IOException e) {
                                // On a read error the dialog opens with null info, which gives the
                                // item's own title and description.
                                showTrackInfo(audio, null);
                            }
                        };
                        if (audio.isLocal()) {
                            trackInfoTask = new AssetMetadataTask(
                                    metadataCallback);
                            try {
                                // Assets are addressed relative to the playlist folder when it is
                                // set; for example folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3".
                                String fileName = audio.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null
                                        && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                // openFd throws when the asset is missing or stored compressed,
                                // which lands in the catch and shows an "asset not found" toast.
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(fileName);
                                ((AssetMetadataTask) trackInfoTask)
                                        .execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String errorPrefix = getString(R.string.error_prefix);
                                            String error = getString(
                                                    R.string.error_asset_not_found,
                                                    audio.uri);
                                            String message = errorPrefix + " "
                                                    + error;
                                            Toast.makeText(Audio476130.this,
                                                    message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote non-live tracks read their metadata from the URI itself.
                            trackInfoTask = new RemoteMetadataTask(
                                    metadataCallback);
                            ((RemoteMetadataTask) trackInfoTask)
                                    .execute(new String[]{audio.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed and an error toast
                    // is shown instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                String errorPrefix = getString(R.string.error_prefix);
                                String error = getString(R.string.error_track_not_found);
                                String message = errorPrefix + " " + error;
                                Toast.makeText(Audio476130.this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Null URIs and the one held in badHtml count as not worth fetching.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(badHtml);
    }

    /**
     * Ends an info fetch: the task state is cleared at once and the dialog swap is posted to the
     * main thread, where the progress dialog is removed and dialog 2 is filled from the item and,
     * if present, the station info.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String NEWLINE = System.getProperty("line.separator");
                    // Station info is used only when it is not null and not the object returned by
                    // ShoutcastInfo.empty(); the title then gets the station name after a blank
                    // line, and the station text lists status, listeners, peak, maximum and
                    // bitrate on separate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getStationName().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE
                                    + NEWLINE + info.getStationName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + NEWLINE
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                                + NEWLINE
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + NEWLINE
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NEWLINE
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams have no artist, album or year here, so those sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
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

    // Hands the given playlist to the audio service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service is not bound or there is no new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service holds a different playlist object, it is replaced only if it
                // matches the new one; then the new playlist's cursor is moved to the service's
                // current track, found by index first, then by item, then by URI. If the service
                // holds no playlist, the new one is handed over as is.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state so its rows show the
                // right play or pause state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = sub
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request: codes 1 to 3 set the sound for the remembered row if
     * the permission was granted, other codes go to the superclass, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex,
                            android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex,
                            android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed: after an expansion it is
     * expanded again, and after a save it is loaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus plStat = Audio476130_PlaylistManager
                    .readStatus(this);
            if (plStat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStat == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the scroll position read from the dialog at save time,
     * the refresh flags and the title text, so onCreate can restore them after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", badHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (once per start, guarded by bound and bindRequested) and the cache
     * service, registers the three local receivers, and redraws the controls; the redraw uses
     * whatever service reference is still held until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!bound && !bindRequested) {
            bindRequested = true;
            // The START intent with player type 0 only serves to bind here; playback starts later
            // through the play intents.
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created once per start; onStop unregisters them and sets them to null so
        // the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views that may belong to a
     * new layout next time, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio476130_PlaylistManager.isSaving(this)) {
            requestSavePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bound) {
            unbindService(playbackConnection);
            bound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A valid swatch color becomes the control bar's background, and the controls are recolored
     * from the title color; -1 falls back to theme colors in applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llMain = (LinearLayout) findViewById(R.id.music_controls);
            if (llMain != null) {
                llMain.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the seek bar and time label in step once per second while the service is playing, and
     * stops rescheduling itself once playback stops; a -1 position shows 0:00, and SeekBar clamps
     * the -1 progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so its posts run on the main thread; the info-dialog callbacks
     * use it to touch the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound audio service and settles which playlist both sides use: an empty service
     * gets this playlist, a matching one gives its own copy to the activity. Pending autoplay is
     * then carried out and the shuffle and repeat indicators are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference may yield null, so the steps below check audioService before
            // using it.
            audioService = (AudioService) binder.serviceReference.get();
            bound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist sPl = audioService.getPlaylist();
                // A service without tracks takes this playlist without starting playback.
                if (sPl == null || sPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays a matching list, the activity and adapter
                    // switch to the service's object so cursor moves and player state are shared.
                    if (playlist.matches(sPl)) {
                        playlist = sPl;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPl);
                        }
                    }
                }
                // Same rule as in refreshPlaylistView: play only when the service is idle, or
                // paused on a playlist that does not match this one.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset; the service reference is kept until onDestroy.
            bound = false;
        }
    };

    /**
     * Receives the cache service, points it at the common cache file, merges in this activity's
     * own cache file, and then reconciles the list's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService
                    .setCurrentFileName("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Audio476130_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads the activity's fields through its activity reference, which must be set
        // before execute.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether it changed any of them; onPostExecute then redraws all rows.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio476130 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The playlist and service are read once at the start, so changes made during the run
            // apply to the next sync.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean trackChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean saveEnabled = CacheSettings.isKeepCached();
                boolean requeueEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // The service's current item is used only when the service is on this
                    // playlist; otherwise AudioItem.empty() is used for the comparison.
                    boolean isFirstPlaylist = playlist
                            .matches(audioService.getPlaylist());
                    AudioItem item = isFirstPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled before each item, so a newer sync started by
                    // startCacheSync stops this one between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String fromUri = audio.uri;
                            boolean isCurrentItem = audio.isSameTrack(item);
                            if (activity.audioCacheService
                                    .isTracked(fromUri)) {
                                CacheItem cItem = activity.audioCacheService
                                        .getCacheItem(fromUri);
                                // A kept entry loses its kept mark when keeping is switched off or
                                // its cached file no longer exists.
                                if (cItem.kept) {
                                    boolean exists = (saveEnabled
                                            && activity.audioCacheService != null
                                            && cItem.path != null
                                            && cItem.path
                                            .length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getCachePath(cItem.path))
                                            .exists());
                                    if (!exists) {
                                        activity.audioCacheService
                                                .setKept(fromUri,
                                                        false);
                                        trackChanged = true;
                                    }
                                } else {
                                    // A finished download that is not yet kept becomes kept if
                                    // keeping is on and its file exists, and is reset to NONE
                                    // otherwise.
                                    if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (saveEnabled
                                                && activity.audioCacheService != null
                                                && cItem.path != null
                                                && cItem.path
                                                .length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getCachePath(cItem.path))
                                                .exists());
                                        if (exists) {
                                            activity.audioCacheService
                                                    .setKept(fromUri,
                                                            true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        trackChanged = true;
                                    }
                                }
                                CacheItem.CacheState cstate = cItem.state;
                                // With auto-download on, queued entries that are downloadable and
                                // not live are queued again; in every other case, rows marked
                                // playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                if (!requeueEnabled
                                        || cstate != CacheItem.CacheState.QUEUED) {
                                    if (cstate == CacheItem.CacheState.PLAYING
                                            || cstate == CacheItem.CacheState.STREAMING) {
                                        if (!isFirstPlaylist
                                                || !isCurrentItem) {
                                            activity.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.STOPPED);
                                            trackChanged = true;
                                        }
                                    }
                                } else {
                                    if (audio.isDownloadable()
                                            && !audio.source
                                            .isLive()) {
                                        activity.audioCacheService
                                                .enqueueDownload(audio.uri);
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; other states are left
                            // alone. This runs for the current row even when the cache service
                            // does not track its URI.
                            if (isFirstPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audioService
                                        .isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService
                                            .setStatus(fromUri, state);
                                    trackChanged = true;
                                } else {
                                    if (audioService
                                            .isPaused()) {
                                        activity.audioCacheService
                                                .setStatus(fromUri,
                                                        CacheItem.CacheState.PAUSED);
                                        trackChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the kept and downloaded records are
                    // reconciled; play states are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String fromUri = audio.uri;
                            if (activity.audioCacheService
                                    .isTracked(fromUri)) {
                                CacheItem cItem = activity.audioCacheService
                                        .getCacheItem(fromUri);
                                if (cItem.kept) {
                                    boolean exists = (saveEnabled
                                            && activity.audioCacheService != null
                                            && cItem.path != null
                                            && cItem.path
                                            .length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getCachePath(cItem.path))
                                            .exists());
                                    if (!exists) {
                                        activity.audioCacheService
                                                .setKept(fromUri,
                                                        false);
                                        trackChanged = true;
                                    }
                                } else {
                                    if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (saveEnabled
                                                && activity.audioCacheService != null
                                                && cItem.path != null
                                                && cItem.path
                                                .length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getCachePath(cItem.path))
                                                .exists());
                                        if (exists) {
                                            activity.audioCacheService
                                                    .setKept(fromUri,
                                                            true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        trackChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True whenever any status or kept flag was written, even if the written value was the
            // same.
            return new Boolean(trackChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the UI to the newer sync that replaced it.
            if (isCancelled()) {
                return;
            }
            boolean changed = result.booleanValue();
            // Only a change triggers the full list redraw, so a sync that changed nothing leaves
            // the rows as they are.
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
