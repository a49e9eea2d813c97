/*
 * Shows an audio playlist built from resource arrays in a RecyclerView and controls playback by
 * sending action intents to a bound AudioService. Each track also offers track info, sharing,
 * setting it as ringtone, notification or alarm sound, and download or cache actions. When
 * Playlist.fromResources reports the list as expandable, the list comes from a playlist manager
 * service: load, expand and save requests go out as service intents, and results come back as
 * local broadcasts that replace the playlist field. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes this, so the playlist, audioService and
 * cacheService fields shared by the callbacks, receivers and the background CacheSyncTask can be
 * null at any time. Shuffle and repeat modes are saved in shared preferences and copied onto both
 * the local playlist and the service's playlist.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so taps on rows end in onItemClick and long presses
 * end in onCreateItemContextMenu.
 */
public class Audio476141 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Each of the four per-track flags adds its entry in onCreateItemContextMenu and is checked
     * again in onContextItemSelected. All start true and no shown code changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the share action in the options menu; when false, onCreateOptionsMenu removes
     * that item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The list shown in the RecyclerView. It is null until it is built in onCreate or delivered by
     * the playlist manager broadcast, and onServiceConnected may swap it for the service's own
     * instance when both match.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static ParentChecker parentChecker = new ParentChecker();

    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * then expands the refresh item. It is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist goes through the playlist manager service. onStop then saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It makes the first
     * track play once the playlist and the service are both present, and is cleared after that
     * single try.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent or already used. It wins
     * over autoPlayOnStart and is used up by whichever of onServiceConnected or refreshList first
     * sees both the playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. audioConnection turns true as soon as a bind
     * is requested, so onStart does not bind a second time while the first connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean audioConnection = false;
    /**
     * Last text put in the track title view. It is saved as "StatusText" and compared with the
     * no_track string to tell the placeholder apart from a real title.
     */
    private String statusText;
    /**
     * The track info dialog's contents and scroll offset. They are saved in onSaveInstanceState
     * and read back in onCreate, so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo"; when it is restored,
     * onCreate passes a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * When a live item's uri equals this value, the info dialog skips the station fetch and shows
     * empty station info.
     */
    volatile String lastBadHtml;
    /**
     * Running metadata or station fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and each result path clears it.
     */
    TrackInfoTask trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Created on the thread that builds the activity, so task callbacks post their dialog changes
     * through it to run there.
     */
    private final Handler handler = new Handler();
    /**
     * Toggled by the blink runnable to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * App label resource used by the share fallback text; -1 until onCreate resolves it.
     */
    int sourceId = -1;

    /**
     * Ids for the managed dialogs: 3 is the indeterminate "getting info" progress dialog and 2 is
     * the info dialog itself.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Permission flow state: the request code 1, 2 or 3 and the track position picked in the
     * context menu. It survives the rationale dialog and the write-settings screen, and -1 in both
     * marks no pending request.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next controls, the time labels and an active shuffle
     * or repeat indicator. applyToolbarTheme sets it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarTheme makes it a contrast of
     * activeColor when a toolbar theme resolves, and otherwise a copy of activeColor.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Bound cache service; null until cacheConnection connects. Each cache action falls back to a
     * start-service intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The current cache reconciliation pass. startCacheSync cancels an older one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated only when the info dialog is first created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Screen rotation seen in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles this screen with the service once the bind completes: it refreshes the controls,
     * agrees on one playlist instance, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled, so they show the
            // service's state even when the later steps change nothing.
            refreshPlayerUi();
            // If the service is paused on this playlist, the time label blinks again, as it did
            // before the activity stopped.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // If the service holds a non-empty playlist that matches ours, its instance is adopted
            // so both share one cursor and state. If it holds none or an empty one, ours is handed
            // over. A non-empty, non-matching service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed when the service is idle, or when it is paused on a
                // different playlist. Example: reopening the screen while paused on this same
                // playlist gives false, so playback does not restart from another track.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both auto-play requests are cleared whether or not a track started, so each
                // fires at most once per launch.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache binds, the service is pointed at its working file, data saved under this
     * activity's file is merged in, and a sync pass then brings each item's cache state in line
     * with the merged data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476141_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache helper is dropped together with the binding.
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label once; nothing happens until currentTimeView has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second. It reschedules itself only while the
     * service reports playing, and stops by itself once seekBar is null, as onStop leaves it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means no position is known, so the label shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and inflated;
        // otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixtavio.pro.pubgringtonesfree.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.ixtavio.pro.pubgringtonesfree.R.id.goto_current_track:
                Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.no_current_track, 1).show();
                handled = true;
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.refresh:
                // The list scroll position is saved before the manager is asked to rebuild the
                // playlist, so refreshList can scroll back to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all:
                // Repeat changes are applied only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    handled = true;
                }
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.share: {
                // Share text comes first from the service's track title (skipping the no_track
                // placeholder), with the uri appended for remote items; next from the local
                // playlist's current item; last from the app label. Example: title "Intro" on a
                // remote item with uri u gives listening_to("Intro") + " " + u.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                        nowPlayingText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        String suffix = currentTrack.uri;
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += suffix;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = Audio476141.this.buildNowPlayingText(track);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(Audio476141.this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                Audio476141.this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            case com.ixtavio.pro.pubgringtonesfree.R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start-service intent with the service's stop action, the
                    // same way as the stop button.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off :
                        com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(menuId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: menuId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all; break;
                }
                MenuItem subItem = repeatSub.findItem(menuId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(com.ixtavio.pro.pubgringtonesfree.R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dlg;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.ixtavio.pro.pubgringtonesfree.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing the dialog with OK and cancelling it clear the
                                // flag, so onPrepareDialog and saved state stop treating the
                                // dialog as showing.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView viewTitle = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.title_text);
                if (viewTitle != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.ixtavio.pro.pubgringtonesfree.R.string.track_has_no_title);
                    viewTitle.setText(title);
                }

                // Artist, album, year, station info and description each have a heading, a divider
                // line and a text view. All three are hidden when the value is null or empty, so
                // absent fields leave no gap.
                View artistHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_line);
                TextView albumText = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_line);
                TextView yearText = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_heading);
                View descLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_line);
                TextView descText = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it runs after the
                        // new text has been laid out. It is only done when there is a description.
                        final ScrollView scrollView = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG && trackInfoItem != null) {
            final AudioItem item = trackInfoItem;
            // Live items fetch station details from their uri. Other items read media metadata
            // from a bundled asset or from the remote uri.
            if (item.source.isLive()) {
                // This is false for a null uri or one equal to lastBadHtml, and then the dialog
                // shows empty station info without fetching.
                boolean proceedShoutcast = isDifferentHtml(item.uri);
                if (proceedShoutcast) {
                    trackInfoItem = item;
                    HtmlFetchTask.ResponseCallback listener = new HtmlFetchTask.ResponseCallback() {
                        public void onResponseReady(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        public void onResponseError(int errorCode) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    HtmlFetchTask task = new HtmlFetchTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                trackInfoItem = item;
                MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback() {
                    // The result is applied through the handler. The task and item are cleared
                    // first, so a cancel that arrives later does nothing.
                    public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                // Title and description fall back to the playlist item's own
                                // values when the metadata has none. Artist, album and year are
                                // used as given, and station info is cleared.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }

                    // A read failure still opens the info dialog, using the item's own title and
                    // description.
                    public void onIOException(IOException e) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                // Assets are read through a file descriptor. The path gets the playlist folder in
                // front when there is one: folder "a" and uri "b.mp3" open "a/b.mp3". Without a
                // playlist no folder is added.
                if (item.isLocal()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                    }
                } else {
                    // Remote items read their metadata from the item's uri.
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476141_activity_title);
        // The player controls come from a ViewStub. An inflated id of -1 leaves the inflated root
        // with the id from its own layout.
        ViewStub stub = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.ixtavio.pro.pubgringtonesfree.R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All buttons share this activity as listener, and onClick tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);

        ImageButton nextBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        // The layout must contain the recycler; the list rows do not change the RecyclerView's own
        // size.
        this.recyclerView = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. It is resolved once from AppResources and used for the fallback share text.
        if (sourceId == -1) {
            sourceId = AppResources.resolveDefault(this);
        }

        // Set when an info fetch was in progress at save time; it makes loadPlaylist get a max age
        // of 0 below.
        boolean showingTrackInfoOnly = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoOnly = true;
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

        // Launch extras are read only on a fresh start, so rotating the screen does not replay
        // auto-play.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Three paths: the manager is idle and the list is expandable, so the saved list is
        // loaded; the manager is idle and the list is plain, so it is built here from resources;
        // or the manager is busy, so this screen waits for its broadcast.
        if (!Audio476141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.fromResources(this,
                    com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_types,
                    com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while the info dialog is being shown or fetched, and otherwise
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMs = (showingTrackInfo || showingTrackInfoOnly) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key that expandPlaylist uses, so both paths build playlists with the
                // same key.
                expander.playlistKey = "Audio476141" + "/" + "playlist_906522_714185_476141";
                expander = expander.withResources(this,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_files,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_titles,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_descriptions,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_types);
                expander.mode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                // audioService is still null here, because binding starts in onStart, so
                // refreshList only binds the adapter. Auto-play waits for onServiceConnected.
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(this,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_types,
                        com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_files);
                // Flags are recomputed only on a fresh launch; after recreation the restored
                // values stand.
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress is shown now, or deferred until
            // the menu exists.
            if (Audio476141_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals 0xFFFFFFFF in two's complement, so applyToolbarTheme takes the color from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view == null) return;
        id = view.getId();
        if (id == com.ixtavio.pro.pubgringtonesfree.R.id.play) {
            // The service is given this playlist and told to play the playlist's current index, or
            // 0 when there is no playlist. Player type 0 is sent with it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", idx);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = Audio476141.this.getEventName();
                String title = Audio476141.this.getActivityTitleForAnalytics();
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.prev) {
            // When the service is on this playlist, it moves the track. Otherwise only the local
            // cursor moves and the list is redrawn; with no playlist a toast is shown.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with
            // a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_on);
                setShuffleMode(mode, msg);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_off);
                setShuffleMode(mode, msg);
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
                    String msg1 = getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_current_song);
                    setRepeatMode(one, msg1);
                    break;
                case ONE_TRACK:
                    Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
                    String msg2 = getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_all_songs);
                    setRepeatMode(all, msg2);
                    break;
                case ALL_TRACKS:
                    Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    String msg3 = getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeat_is_off);
                    setRepeatMode(off, msg3);
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // The settings-write permission is checked first. With it, the flow goes on to the
            // storage permission; without it, the system settings screen is requested, and
            // onActivityResult later resumes with the stored code and position.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4: // share
                if (shareEnabled) {
                    // Shares the chosen row's text from buildNowPlayingText, or a toast when the
                    // item or the playlist is missing. The entry is consumed either way.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text;
                            text = Audio476141.this.buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case 6: // track info
                // Setting trackInfoItem before showDialog is required: onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLive();
                        trackInfoItem = track;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Both PendingIntents get fresh request codes from IdGenerator, so they
                        // are not merged with earlier ones that differ only in extras.
                        int cmd = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = track.title;
                        // The play intent targets AudioService directly and carries the playlist
                        // id, the manager's action prefix, the title and a nested pending intent
                        // that reloads the saved playlist, so playback can start after the
                        // download.
                        Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", pl.id);
                        }
                        String entryId = Audio476141_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", entryId);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                        }
                        String plFileName = "Audio476141_playlist.json";
                        Intent loadIntent = Audio476141_PlaylistManager.buildLoadIntent(this, plFileName);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, cmd, playIntent, 0);
                        if (autoPlay != null) {
                            // With the cache bound, it downloads directly and fires autoPlay when
                            // done. Otherwise a DOWNLOAD start-service intent carries the same uri
                            // and pending intent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoPlay);
                            } else {
                                Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(serviceIntent);
                            }
                            Audio476141.this.getEventName();
                            Audio476141.this.getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                    }
                }
                return true;
            // Same download request as above but without auto-play; live and non-downloadable
            // items are ignored.
            case 12: // download/cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14: // play
            case 15:
                playTrackAt(position);
                Audio476141.this.getEventName();
                Audio476141.this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track; the entry is consumed either way.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            // For the current track of the service's playlist, playback seeks to 0 and the saved
            // progress is reset. For other rows, only the saved progress is reset, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex()) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Removes the cached file for the row, directly or through a DELETE start-service
            // intent.
            case 19: // remove from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        String event = Audio476141.this.getEventName();
        String title = Audio476141.this.getActivityTitleForAnalytics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Audio476141.this.savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio476141_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !audioConnection) {
            audioConnection = true;
            Intent startIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            // Player type 0 goes with the bind intent.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed right away with whatever the current audioService reference
        // reports.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio476141_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bound flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            audioConnection = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again later. With seekBar null, a pending
        // progress update stops at its next run.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When color is 0xFFFFFFFF, the color comes from the toolbar theme; if that theme cannot be
     * resolved, activeColor stays as it was. Controls are tinted with activeColor, and the shuffle
     * and repeat icons with inactiveColor until their indicators are updated.
     */
    private void applyToolbarTheme(int color) {
        if (color == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.readColor(ThemeUtils.themeFor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }
        ImageView playIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView trackCurrent = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
        if (trackCurrent != null) trackCurrent.setTextColor(activeColor);
        ImageView prevIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView trackTotal = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
        if (trackTotal != null) trackTotal.setTextColor(activeColor);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" that savePreferences wrote. It runs the same one-time auto-play rule as
     * onServiceConnected when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.ixtavio.pro.pubgringtonesfree.R.layout.audio_list_row_audio476141);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index. getPreferences(0) is the activity's own file, separate from
     * the mode preferences.
     */
    private void savePreferences() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // on stopping.
                editor.commit();
            }
        }
    }

    /**
     * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name, OFF by default. valueOf throws for a name that is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks are used when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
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

    /**
     * True when the service exists and its playlist matches this one. It does not look at whether
     * audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isCorrectPlaylist = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return isCorrectPlaylist;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of the permission flow: it needs external storage write access. If that was
     * refused before, a rationale dialog comes first. If it is already granted, the request code
     * maps to type 1, 2 or 4 and the ringtone is set right away.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        boolean granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldExplain) {
                int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.file_save_permission_request;
                String msg = getString(msgId);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // Only OK goes on to request the permission, using the stored code so
                            // onRequestPermissionsResult can tell which type was asked for.
                            case -1:
                                ActivityCompat.requestPermissions(Audio476141.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown at once and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            int type = 0;
            switch (requestCode) {
                case 1:
                    type = 1;
                    startSetRingtone(pendingRingtoneType, type);
                    break;
                case 2:
                    type = 2;
                    startSetRingtone(pendingRingtoneType, type);
                    break;
                case 3:
                    type = 4;
                    startSetRingtone(pendingRingtoneType, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * OK opens the system screen for this package's write-settings access with request code 50.
     * Cancelling or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.write_settings_permission_request;
        String msg = getString(msgId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ixtavio.pro.pubgringtonesfree");
                        intent.setData(uri);
                        Audio476141.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == 0) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for type 1, that the device has a phone radio. Each failure shows
     * its own toast. Otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void startSetRingtone(int songIndex, int type) {
        boolean externalStorageAvailable = false;
        String externalState = Environment.getExternalStorageState();
        if ("mounted".equals(externalState)) {
            externalStorageAvailable = true;
        }
        if (!externalStorageAvailable) {
            String typeName = getRingtoneTypeName(type);
            int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_no_external_storage;
            String msg = getString(msgId, typeName);
            Toast.makeText(this, msg, 1).show();
            return;
        }
        if (playlist == null) {
            int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist;
            Toast.makeText(this, msgId, 1).show();
            return;
        }
        AudioItem track = null;
        if (playlist.isValidIndex(songIndex)) {
            track = playlist.getItem(songIndex);
        }
        if (track == null) {
            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (track.source.isLive()) {
            String typeName = getRingtoneTypeName(type);
            int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_live_stream;
            String msg = getString(msgId, typeName);
            Toast.makeText(this, msg, 1).show();
            return;
        }
        boolean segmentsEnabled = true;
        if (!hasTelephony() && type == 1) {
            segmentsEnabled = false;
        }
        if (!segmentsEnabled) {
            int msgId = com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, msgId, 1).show();
            return;
        }
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", track);
        setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setIntent);
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = com.ixtavio.pro.pubgringtonesfree.R.string.ringtone;
                break;
            case 2:
                resId = com.ixtavio.pro.pubgringtonesfree.R.string.notification_sound;
                break;
            case 4:
                resId = com.ixtavio.pro.pubgringtonesfree.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Moves the playlist cursor first, so even with no service or no row the selection changes.
     * The track is taken from the adapter, and play goes out with the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
        startService(intent);
        // refreshPlayerUi rewrites the title when trackTitleView is null, so clearing it makes the
        // new track's title appear.
        trackTitleView = null;
        // If the service is not bound yet, the play intent itself is used to bind;
        // onServiceConnected then refreshes the controls.
        if (!serviceBound) {
            audioConnection = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * The view lookups are cached here and in the two time setters. onStop and playTrackAt clear
     * the title view to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Rewinds the seek bar and time label to zero, looking up the seek bar if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Blinking stops only once the label has been found, and the label is then left visible.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Re-finds the seek bar on every call and returns if the layout has none. When the service is
     * on this playlist, the bar and labels show its position and duration and a seek listener is
     * installed. Otherwise everything is reset to the idle state with the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
        if (seekBar == null) return;
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            boolean isPrepared = audioService.hasTrack();
            if (isPrepared) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached, no status exists yet, or
                // the placeholder is showing, so a newer broadcast title is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                    String nowPlaying = audioService.getTrackTitle();
                    setTrackTitle(nowPlaying);
                }
                int pos = audioService.getPosition();
                String timeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int total = audioService.getDuration();
                String totalText;
                // A duration of -1 means none is known yet, and the total shows "0:00".
                if (total != -1) {
                    totalText = TimeFormatter.format(total);
                } else {
                    totalText = "0:00";
                }
                setTotalTime(totalText);
                // The once-a-second updater is started only while playing; it stops itself when
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service is on this playlist.
                    // The label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        boolean playing = isPlayingPlaylist();
                        if (playing) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            };
            seekBar.setOnSeekBarChangeListener(listener);
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            String noTrack = getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
            setTrackTitle(noTrack);
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the argument is true and the
     * service is on this playlist. Example: refreshPlayerUi passes audioService.isPlaying(), and
     * the Preparing state passes true.
     */
    private void updatePlayPauseButtons(boolean forcePause) {
        boolean showPause = forcePause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the inactive tint. SHUFFLE only changes the tint to
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (shuffleBtn == null) return;
        int drawRes;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_shuffle_black_24dp;
                shuffleBtn.setImageDrawable(getResources().getDrawable(drawRes));
                color = inactiveColor;
                shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_shuffle_black_24dp;
                shuffleBtn.setImageDrawable(getResources().getDrawable(drawRes));
                shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
     * activeColor, and OFF with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (repeatBtn == null) return;
        int drawRes;
        int color;
        switch (repeatMode) {
            case OFF:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp;
                repeatBtn.setImageDrawable(getResources().getDrawable(drawRes));
                color = inactiveColor;
                repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_one_black_24dp;
                repeatBtn.setImageDrawable(getResources().getDrawable(drawRes));
                color = activeColor;
                repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp;
                repeatBtn.setImageDrawable(getResources().getDrawable(drawRes));
                int colorPrimary = ThemeUtils.resolveColor(this, com.ixtavio.pro.pubgringtonesfree.R.attr.colorPrimary);
                repeatBtn.setColorFilter(colorPrimary);
                color = activeColor;
                repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawRes = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp;
                repeatBtn.setImageDrawable(getResources().getDrawable(drawRes));
                repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Shows refresh progress by expanding the menu item's action view. If the menu does not exist
     * yet, the flag makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to the local playlist (shuffling it) and to the service's playlist. The
     * service's list is shuffled only when isSameAs says it is not the local one, which was just
     * shuffled. The mode is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null ? servicePlaylist.isSameAs(playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and saves it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeatMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // Keeps the service's current track when the newly loaded playlist replaces the one it plays
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service's playlist neither isSameAs the current playlist nor matches the new one,
        // nothing is handed over. Otherwise the service's current track is kept in the new list,
        // its player state is copied, and the service switches to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Trust the service playlist's cursor only when the new playlist's item there is
                    // the item the service is actually on. Otherwise look up the service's current
                    // item in the new playlist, first with indexOf and then by URI. The result is -1
                    // when neither matches.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 playing item X; if the new list also has
                    // X at 3, index 3 stays. If not, X is searched for with indexOf and then by
                    // uri, giving -1 when neither finds it.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid, such as -1, leaves the new playlist's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds a base playlist with the saved modes, places it in the manager's static slot, and
     * asks the manager to expand it from the four resource arrays and save the result to the JSON
     * file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio476141_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String path = "Audio476141" + "/" + "playlist_906522_714185_476141";
        expander.playlistKey = path;
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Playlist generated = expander.build();
        Audio476141_PlaylistManager.setCurrentPlaylist(generated);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476141_track_types);
        String filename = "Audio476141_playlist.json";
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. It answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.LOAD",
                null, this, Audio476141_PlaylistManager.class);
        String filename = "Audio476141_playlist.json";
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist must be in the manager's static slot before the SAVE intent is sent; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        String filename = "Audio476141_playlist.json";
        Intent intent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.SAVE",
                null, this, Audio476141_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
        Audio476141_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476141_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(com.ixtavio.pro.pubgringtonesfree.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color equal to 0xFFFFFFFF leaves the control bar's background unchanged. The
        // text color always goes to applyToolbarTheme, where that same value means "use the theme
        // color".
        final int DEFAULT_PRIMARY_COLOR = 0xFFFFFFFF;
        if (vibrantColor != DEFAULT_PRIMARY_COLOR) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, the storage step is retried with the stored code and position;
        // otherwise the pending request is dropped.
        if (requestCode == 50 && canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
        } else if (requestCode == 50) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compared by reference with ShoutcastInfo.empty(), so only real fetch results add station
     * details. Example: title "A" and station "S" give "A", two line separators, then "S". The
     * station text is five lines: status, current, peak and max listeners, and bitrate.
     */
    private void fillTrackInfo(AudioItem audio, ShoutcastInfo info) {
        String shoutcastInfo = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            String linebreak = System.getProperty("line.separator");
            String SOUNDTRACK_DELIMITER = linebreak + linebreak;
            if (info.getStationName().length() > 0) {
                trackInfoTitle = audio.title + SOUNDTRACK_DELIMITER + info.getStationName();
            } else {
                trackInfoTitle = audio.title;
            }
            String statusText = getString(info.online != 0 ? com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_online : com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_offline);
            String currentText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
            String peakText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_peak_listeners, info.peakListeners);
            String maxText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_bitrate, info.bitrate);
            shoutcastInfo = statusText + linebreak + currentText + linebreak + peakText + linebreak + maxText + linebreak + bitrateText;
        } else {
            trackInfoTitle = audio.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so values from an earlier track do not show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.description;
    }

    /**
     * Clears the task and item at once, then on the handler swaps the progress dialog for the
     * filled info dialog, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isDifferentHtml(item.uri);
            }
        });
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present. Example: with only
     * artist "B" and year "Y", title "T" gives "T (B, Y)"; with none, just "T". Remote items get "
     * " plus the uri, an item without a title uses its uri, and the text is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String albumTitle = track.album;
                String artistName = track.artist;
                String year = track.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackName = track.title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += albumTitle;
                        if (hasArtist) {
                            trackName += ", " + artistName;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artistName;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                trackTitle = trackName;
                if (track.isRemote()) {
                    trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                trackTitle = track.uri;
            }
        }
        String nowPlayingMsg = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, trackTitle);
        return nowPlayingMsg;
    }

    /**
     * False while the cache is unbound or the name is empty. Otherwise the name is resolved
     * through the cache's path before the existence check.
     */
    private boolean fileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No-op: BroadcastReceivers must implement onReceive()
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
     * Applies the playlist manager's results to this screen. LOADED and EXPANDED adopt the
     * delivered list with the saved modes. NOT_LOADED starts an expansion, and errors clear
     * refresh progress only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be computed before the playlist field is replaced, because it
                // compares the service's list with the old one. It is also true when the service
                // has no list.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio476141_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved again right away. An expanded one is not, since the
                    // expand request already asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio476141_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no expanded playlist was delivered.
                hideRefreshProgress();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from the service's broadcasts, ignoring every broadcast while
     * the service is on another playlist. State changes also start a new cache sync, so the row
     * badges follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingPlaylist();
            if (!isPlaying) return;
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                startCacheSync();
                String stateStr = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                int playerType = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be the name of a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getTrackTitle();
                            setTrackTitle(nowPlaying);
                        }
                        // While preparing, pause is shown and the position is reset, so the
                        // controls look busy before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        boolean showPause = true;
                        updatePlayPauseButtons(showPause);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                            String emptyTitle = "";
                            setTrackTitle(emptyTitle);
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A non-empty text that arrives after
                // stopping is blanked unless the placeholder is showing, which matches the Stopped
                // handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    String noTrack = getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
                    nowPlaying = noTrack;
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the title slot.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        // cancel(true) asks the old pass to stop; its loop checks isCancelled between items, and
        // onPostExecute skips the redraw for a cancelled pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist,
     * cache settings and current playback. The activity field must be set before execute, and the
     * Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio476141 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isKeepCached();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // With another playlist in the service, no item passes the samePlaylist && isCurrent checks below.
                    boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameTrack(current);
                        if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            // A kept item loses the flag when caching is off or its file is gone.
                            // A downloaded item that is not kept becomes kept if caching is on and
                            // the file exists, and otherwise goes back to NONE.
                            if (cacheItem.kept) {
                                if (!(cacheEnabled && activity.fileExists(cacheItem.path))) {
                                    activity.cacheService.setKept(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.fileExists(cacheItem.path)) {
                                    activity.cacheService.setKept(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items are handed to the download queue
                            // again, skipping live and non-downloadable ones.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                // An item still marked playing or streaming that is no longer the
                                // service's current track is marked STOPPED.
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused.
                        if (samePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the kept and downloaded checks run. An item still kept
                    // with its file present is skipped without counting as a change.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (!activity.cacheService.isTracked(fromUri)) continue;
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.kept) {
                            if (cacheEnabled && activity.fileExists(cacheItem.path)) {
                                continue;
                            }
                            activity.cacheService.setKept(fromUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheEnabled && activity.fileExists(cacheItem.path)) {
                                activity.cacheService.setKept(fromUri, true);
                            } else {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            // The Boolean is boxed for AsyncTask's Object result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
