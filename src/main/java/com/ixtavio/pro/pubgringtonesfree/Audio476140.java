/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents for play, pause, stop, previous and next, and mirrors the
 * service's state into a seek bar, time labels, a title line and the shuffle and repeat
 * indicators. onStart binds the playback and cache services and registers three local broadcast
 * receivers, and onStop undoes each of these, so the service-dependent paths check for a null
 * audioService or cacheService. The playlist is either built directly from resource arrays or
 * loaded or expanded by Audio476140_PlaylistManager, which hands it back through a static slot
 * plus a broadcast. A background CacheSyncTask reconciles cache records with the playing track,
 * and the long-press menu sets tracks as ringtone, notification or alarm after a write-settings
 * and storage-permission flow, or opens a track-info dialog that is filled asynchronously.
 */
package com.ixtavio.pro.pubgringtonesfree;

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
 * Serves as the click listener for the playback buttons and as PlaylistAdapter's item-click and
 * context-menu listener. A tap on a list row ends in playTrack, and a long press ends in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio476140 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 have two jobs. requestStoragePermissionAndSet passes them to
     * requestPermissions, and both that method and onRequestPermissionsResult switch on them to
     * pick the RingtoneManager type. Each code must therefore map to exactly one sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Kept apart from the permission codes above because onActivityResult recognises the return
     * from the system write-settings screen by this value alone.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog, onCreateDialog, onPrepareDialog and removeDialog calls.
     * removeDialog drops the cached instance, so the next showDialog for that id builds a fresh
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * A single static checker shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * -1 marks defaultColor as not yet resolved; onCreate fills it once from AppResources.
     */
    int defaultColor = -1;
    /**
     * Background color for the music controls, set only when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Icon and text tints. applyThemeColors overwrites both from the toolbar theme or from a
     * swatch color. The indicators use selectedColor for an active mode and unselectedColor
     * otherwise.
     */
    private int selectedColor = 0xdfffffff;
    private int unselectedColor = 0xdfffffff;
    /**
     * A ringtone-type request code and the track index it applies to, held while the user visits
     * the write-settings screen or answers a permission prompt. The value -1 in either field means
     * nothing is pending, and each decline, cancel or completion puts both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards, with only its text replaced for
     * each message.
     */
    private Toast toast = null;

    /**
     * serviceBound follows the playback connection. bindRequested is set before bindService so
     * that onStart and playTrack do not bind a second time while a connection is still pending.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches. Each one gates both the context-menu entry added in
     * onCreateItemContextMenu and the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the inflated menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility phase of the blinking current-time label; the blink runnable flips it on each
     * run.
     */
    private boolean textBlinkOn = false;

    /**
     * Created together with the activity, so it posts to the looper of the thread that constructs
     * the activity. Background fetch callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without checking
     * recyclerView for null, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcast receivers, created and registered in onStart and unregistered and set back
     * to null in onStop. A null field means the receiver is not registered, which is how onStart
     * avoids registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Refresh action

    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is wanted but the menu item does not exist yet, so
     * onCreateOptionsMenu can start it later. It survives rotation through the saved state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    // Playlist auto-play

    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from the launching intent, or -1 when it is
     * absent or after a restore. autoPlayOnStart asks for track 0 on a fresh start that was not
     * opened from a notification. Whichever of refreshList and onServiceConnected first has both
     * the playlist and the service consumes the two flags and clears them, so each request fires
     * at most once. An explicit track takes precedence over track 0.
     */
    private boolean autoPlayOnStart;

    // Playlist and track info

    private Playlist playlist;
    /**
     * The playlist may be replaced by the service's own instance when the two match, and from then
     * on the current index is shared. statusText is the last text given to setTrackTitleText and
     * is kept even when the view is missing. Several checks compare it with the no_track string to
     * decide whether the title may be cleared or replaced.
     */
    private String statusText;
    /**
     * showingTrackInfo is true while the info dialog is up. trackInfoScrollY is the dialog's
     * description scroll offset, saved on rotation and applied after the next layout.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The view inflated for the info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Values shown by the info dialog. showTrackInfo writes them, and they are carried through
     * rotation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched; a non-null value means a fetch is in progress. It is
     * saved on rotation, and onPrepareDialog for the loading dialog starts the fetch from it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the loading dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because a fetch callback may write it off the UI thread while isNewHtml reads it on
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand. onRestart and onStop only act on the playlist file in that case.
     */
    private boolean playlistExpandable;

    // Audio service and cache

    private boolean cacheBound;
    /**
     * cacheBound and cacheService follow the cache connection. CacheSyncTask does nothing without
     * cacheService, while the cache actions in the context menu fall back to start-service
     * intents.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;

    // UI elements

    private SeekBar seekBar;
    /**
     * Views found lazily with findViewById. onStop nulls seekBar and trackTitleView, so the next
     * access looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The single running cache sync. startCacheSync cancels it before starting another, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    // Screen orientation management

    private boolean retainingInstance;
    /**
     * retainingInstance is set true by onRetainCustomNonConfigurationInstance and back to false in
     * onPause. lastRotationIndex holds the display rotation recorded in onCreate and is -1 until
     * then.
     */
    private int lastRotationIndex = -1;
    private static boolean retainPlaylist = true;

    /**
     * Called when the service is connected (started).
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, reconciles the activity and service
        // playlists, then runs any pending auto-play. The order matters because the auto-play test
        // reads the playlist the service holds after the reconciliation.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null,
            // audioService stays null and every guarded block below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh the UI

            updateSeekBarAndControls();
            // Runs after audioService is assigned, so the controls have just been refreshed from
            // the service. A service paused on this playlist restarts the time-label blink, which
            // does not survive an unbind.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    // Blink the current song icon
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Use the service playlist if it's the same as the activity one,
                // otherwise hand the activity playlist to the service

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Handing over resets the start position and turns off the service's own
                    // auto-play, so connecting never starts sound by itself; only the auto-play
                    // block below may do so. When the service plays a playlist that does not
                    // match, neither side changes here.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Keep the adapter in sync with the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter must switch to the same object. Otherwise the rows would
                        // show the activity copy's index while the service advances its own.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Automatic playlist play or current track
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example of canAutoPlay: a stopped service gives true, a service paused on a
                // different playlist gives true, and a service paused on this playlist gives
                // false, so the user's pause is kept. Both flags clear even when canAutoPlay is
                // false, so a refused request is not retried later by refreshList.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators show the modes saved in preferences, not whatever the service happens
            // to hold.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Called when the cache service is connected (started).
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current file name is set before the per-screen cache file is merged, and the
            // sync starts only after both, so its first pass sees the merged records.
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476140_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheHelper is dropped together with the binding.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Toggles the current time view to blink while paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label between visible and invisible. It is started on Paused and
            // stopped by stopBlink, which forces the label back to visible so it never stays
            // hidden.
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * Cache sync task
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Walks the playlist on a background thread and brings each tracked cache record in line
         * with the cache settings and the service's state. It returns whether any record changed,
         * so onPostExecute redraws the list once at most.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are copied once, so a playlist or service swap on the UI thread during the
            // run does not mix two playlists in one pass.
            Playlist playlist = Audio476140.this.playlist;
            AudioService audioService = Audio476140.this.audioService;
            // Set by each write to the cache service; it stays false when every record already
            // matched.
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // The cache settings are read once per run, so every item is judged against the
                // same snapshot.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // samePlaylist is true only when the service holds this playlist. Otherwise the
                    // empty placeholder stands in for the current item, and the current-item block
                    // further down is skipped because samePlaylist is false.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem =
                            samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked once per item, so cancel(true) from startCacheSync or
                    // onStop ends the walk after the current item.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        // Null items are skipped, not treated as the end of the list.
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        // When the service holds another playlist, the item is compared with
                        // AudioItem.empty(). The current-item block below also requires
                        // samePlaylist, so that comparison alone marks nothing.
                        boolean isCurrent = item.isSameTrack(currentItem);

                        // Untracked items skip the record checks but still reach the current-item
                        // block below.
                        if (cacheService.isTracked(url)) {
                            CacheItem ci = cacheService.getCacheItem(url);
                            // A kept record survives only with keepCached on and its file present;
                            // otherwise it loses the kept flag.
                            if (ci.kept) {
                                // Make sure file exists
                                boolean keep = keepCached && hasCachedFile(ci.path);
                                if (!keep) {
                                    cacheService.setKept(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded and exists?
                                boolean keep = keepCached && hasCachedFile(ci.path);
                                // A finished download becomes kept under the same rule; otherwise
                                // its record is reset to NONE. Either way the row changes.
                                if (keep) {
                                    cacheService.setKept(url, true);
                                } else {
                                    // Drop all traces
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state tested here is the one read from the record fetched above.
                            // Example: a DOWNLOADED record that is not kept, with keepCached off,
                            // is reset to NONE above, and then neither branch below matches it.
                            CacheItem.CacheState state = ci.state;
                            // Queued items move to the download queue only while auto-download is on. Items
                            // that are not cacheable, or whose source is live, are never enqueued.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Network, move to download queue
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    cacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // If it's not the current item, mark as not playing
                                if (!(samePlaylist && isCurrent)) {
                                    // A record left in PLAYING or STREAMING for a track that is no
                                    // longer current is moved to STOPPED, so stale active marks
                                    // are cleared.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark as playing/streaming the current item
                        if (samePlaylist && isCurrent) {
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other service
                            // state the record is left as it was.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the kept and downloaded checks run
                    // and no playing state is touched.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (cacheService.isTracked(url)) {
                            CacheItem ci = cacheService.getCacheItem(url);
                            if (ci.kept) {
                                // Make sure file exists
                                boolean keep = keepCached && hasCachedFile(ci.path);
                                if (!keep) {
                                    cacheService.setKept(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded and exists?
                                boolean keep = keepCached && hasCachedFile(ci.path);
                                if (keep) {
                                    cacheService.setKept(url, true);
                                } else {
                                    // Drop all traces
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled run, or one with no changes, leaves the list
            // alone, and a missing recyclerView is tolerated.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Custom broadcast receiver for SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the set and error actions of SetRingtoneService.
            String action = intent.getAction();
            if (!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Custom playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
         * manager's static last-playlist slot, a failed load starts an expansion, and an expansion
         * error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. The service may take the new
                // playlist only if it has none or holds one matching the old activity playlist, so
                // a service playing another screen's list is not interrupted.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.matches(playlist)) {
                        autoPlay = true;
                    }
                }
                // The saved shuffle and repeat modes override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager leaves its result in a static slot. A null result means nothing
                // usable arrived, and the broadcast is then ignored apart from the steps after
                // this block.
                Playlist newPlaylist = Audio476140_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the current index copied
                    // from the service is in place when the adapter redraws and when refreshList
                    // tries auto-play.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The indicators are read again from preferences; the values equal the ones
                    // just applied to the playlist.
                    Playlist.ShuffleMode shuffle = loadShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = loadRepeatMode();
                    updateRepeatIndicator(repeat);
                    // Only the loaded branch writes the playlist back; the expand request already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    // Hands the playlist over without starting playback; startPosition 0 makes the
                    // next play begin at the start of the track.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            // Blink the current song icon
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same hand-over as in the loaded case, except that the playlist is not saved
                // here and the refresh animation stops whether or not a playlist arrived.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.matches(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio476140_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    Playlist.ShuffleMode shuffle = loadShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = loadRepeatMode();
                    updateRepeatIndicator(repeat);
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // An ERROR action can never equal the SAVED action, so this branch runs for ERROR
                // broadcasts only. PLAYLIST_SAVED matches no branch and has no effect.
                String statusName = intent.getStringExtra(
                        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh animation; saving and
                            // loading errors need no change in the UI here.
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
     * Custom audio service receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped while the
         * service holds a different playlist, so another screen's playback never changes this
         * screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for a different playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change also starts a fresh cache sync, so the playing, paused and
                // stopped marks on the list rows follow the player.
                startCacheSync();
                String stateName =
                        intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant. A missing name makes valueOf
                // throw NullPointerException, and an unknown one IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and zeroes the position, so the old
                    // track's time is not shown while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitleText(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Set position to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Update buttons
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // updateSeekBarAndControls reads the new duration and restarts the one-second
                    // progress updates.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Update buttons
                        updatePlayPauseButtons(false);

                        // Blink the current song icon
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so that the playing marker moves with the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as getPosition, which progressUpdater also
                // writes into the seek bar, so both sources agree.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. A real title is still
                // blanked while the service is stopped, unless the label already shows no-track.
                String title = intent.getStringExtra(
                        "com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitleText(title);
            } else if (!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                // This branch runs for ERROR only; a TRACK_CHANGED broadcast passes through with
                // no effect. A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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
     * Build title of what is now playing.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text from the title followed by any of artist, album and year in
        // parentheses, joined by commas, then passes it into the listening_to format. Example:
        // title Song, artist A, no album and year 1999 give Song (A, 1999). Without a title the
        // URI alone is used, and a null item formats an empty string.
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    boolean firstPart = true;
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        firstPart = false;
                    }
                    if (hasAlbum) {
                        if (!firstPart) {
                            trackTitle += ", ";
                        }
                        trackTitle += trackAlbum;
                        firstPart = false;
                    }
                    if (hasYear) {
                        if (!firstPart) {
                            trackTitle += ", ";
                        }
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                title = trackTitle;

                // Remote items append their URI after a space, so the link travels with the shared
                // text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Check if the current playlist is already playing in the service.
     * If the playlist is not loaded the method always returns false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Can we write to system settings?
     *
     * Remember to handle the REQUEST_MANAGE_WRITE_SETTINGS request.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 this check does not exist on the platform, so writing settings counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request write setting permission and set ringtone if ok.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        // Store current request
        pendingRequestCode = requestCode;
        // The request is stored before the dialog appears because the answer comes later, either
        // in onActivityResult after the settings screen or not at all if the user declines.
        pendingTrackIndex = trackIndex;

        // Show dialog then take action
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own settings page. The result
                                // comes back to onActivityResult under
                                // REQUEST_MANAGE_WRITE_SETTINGS.
                                intent.setData(Uri.parse(
                                        "package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Check phone capability.
     *
     * @return false for WiFi-only devices, true otherwise.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start refreshing playlist
     */
    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded now. Otherwise the flag records
        // the request and onCreateOptionsMenu starts the animation once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Set the pending animation flag
            refreshAnimating = true;
        }
    }

    /**
     * Stop refreshing playlist
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared in both cases, so a start that was still pending is cancelled too.
        refreshAnimating = false;
    }

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later for as long as the service is playing. Once playback stops, the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int mSecs = audioService.getPosition();
                if (mSecs != -1) {
                    seekBar.setProgress(mSecs);
                    setCurrentTimeText(TimeFormatter.format(mSecs));
                } else {
                    seekBar.setProgress(mSecs); // -1
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Create and update seekbar
     */
    private void updateSeekBarAndControls() {
        // Looks up the seek bar afresh and picks one of two states. With the service on this
        // playlist, it enables seeking, sets the maximum, position and both time labels from the
        // service, and installs the seek listener. Otherwise it disables the bar and resets the
        // labels to 0:00 and no-track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Init seekbar to current values
                    int duration = audioService.getDuration();
                    // The maximum is the duration reported by the service; progress and seek
                    // positions use the same units.
                    seekBar.setMax(duration);

                    // The service title is copied only when there is no title yet or it reads
                    // no-track, so an error message or a stopped-state blank is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    String time;
                    int mSecs = audioService.getPosition();
                    if (mSecs != -1) {
                        seekBar.setProgress(mSecs);
                        time = TimeFormatter.format(mSecs);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    duration = audioService.getDuration();
                    // A duration of -1 from the service is shown as 0:00.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // Update progress if playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater reposts only while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset seekbar
                    seekBar.setProgress(0);
                }

                // Set callback for user input
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // Calls to setProgress from this class also land here, with fromUser
                            // false, and are ignored so they do not seek. A drag while the service
                            // plays another list moves the label but not the playback.
                            @Override
                            public final void onProgressChanged(SeekBar seek, int progress,
                                                                boolean fromUser) {
                                // Only seek when the service plays the current playlist
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seek) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seek) {
                            }
                        });

                // Update play/pause button states
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Update seekbar to show we can't do anything

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update buttons
                updatePlayPauseButtons(false);

                // Set seekbar to initial values

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlink();

                // Update current track state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn so that no row stays marked as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later checks and the saved state
     * still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Update play/pause button state based on playing state
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Verify that we're working on the current item on the service
        playing = playing && isPlayingCurrentPlaylist();

        // Update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause share one spot, and exactly one of the two is visible.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle icon and color
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolors the icon already shown. SEQUENTIAL also resets the drawable and
        // keeps the unselected color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = unselectedColor;
            switch (mode) {
                case SHUFFLE:
                    color = selectedColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set shuffle mode and show toast message if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String displayText) {
        // Apply to playlist (activity)
        if (playlist != null) {
            // The mode is applied to the activity playlist, then the service playlist, then the
            // indicator and preferences, and the toast comes last.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle unless it has the same items as the activity playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                // When isSameAs reports the service playlist the same as the activity's, which was
                // just shuffled above, it is not shuffled a second time. With no activity
                // playlist, the service list is always shuffled.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Repeat icon and color
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS pick their own icons and the selected color. OFF uses the plain
        // repeat icon in the unselected color. The final setColorFilter sets the tint for each
        // mode.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = unselectedColor;
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(
                            Audio476140.this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set repeat mode and show brief message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        // The service is updated first so playback honours the mode at once, then the activity
        // playlist, the indicator and the saved preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Forces the label visible because the blink may have stopped in its hidden phase. It does
     * nothing if the label was never looked up.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Preferences
    //

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named file. savePlaybackPosition and
        // refreshList use getPreferences, a separate per-activity file, so keys must not be moved
        // between the two.
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the per-activity preferences. refreshList
     * scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A stored name is turned back into a mode with valueOf, which throws on an unknown name, and
     * SEQUENTIAL is the default when nothing is stored. The fallbacks to the playlist, then the
     * service, apply when the mode stays null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The same lookup as loadShuffleMode, applied to the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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

    //
    // Playlist
    //

    /**
     * Expand playlist
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to expand the playlist from the four resource arrays.
        // The manager's slot is first primed with an empty playlist carrying the key, the saved
        // modes and the owner. The outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast, and
        // the file name lets the manager save the result.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio476140_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio476140/playlist_906522_714185_476140";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.owner = getClass().getName();
        Audio476140_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476140_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476140_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476140_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476140_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476140_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start indeterminate progress on the refresh action
        startRefreshAnimation();
    }

    /**
     * Reload adapter and update audio service
     */
    private void refreshList() {
        // Binds the playlist to the adapter, scrolls to the saved row and then tries the pending
        // auto-play once. It returns early when there is no recyclerView.
        if (recyclerView == null) {
            return;
        }

        // Repopulate adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once. Later refreshes swap its playlist, so the adapter
            // object and its scroll state survive.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio476140);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the row stored by savePlaybackPosition, defaulting to the top of the list.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist; a service paused on this playlist stays paused. The flags
                // are cleared either way, so each request is tried only once.
                if (!audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Load playlist
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file. maxAgeMillisecs limits how old the
        // file may be, and onCreate passes 0 while track info is showing or loading. The reply is
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.action.LOAD",
                null, this, Audio476140_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476140_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Save playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.action.SAVE",
                null, this, Audio476140_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
                "Audio476140_playlist.json");
        // The playlist goes into the manager's static slot before the service starts, because the
        // intent carries only the file name.
        Audio476140_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Update playlist from service if same
     */
    private void syncServicePlaylist(Playlist playlist) {
        // The parameter shadows the field. isSameAs compares the service playlist with the field,
        // while matching, the index transfer and the final hand-over use the parameter. A service
        // playlist that does not match returns early without receiving anything.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                boolean samePlaylist = servicePlaylist.isSameAs(this.playlist);

                if (!samePlaylist) {
                    // Nothing to sync if the service plays another playlist
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Transfer index from current item in service playlist
                    // or, if not a valid item, match the one that the service is
                    // playing

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3. If item 3 of the new playlist is the
                    // service's current item, 3 is kept. Otherwise the item is searched for by
                    // identity, then by URI, and a null current item gives -1.
                    if (index == -1 || !AudioItem.isSame(
                            playlist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Always transfer the play state
                playlist.playerState = audioService.getPlayerState();
            }

            // Reached when the service has no playlist or holds one that matched. The player state
            // above is copied in both the same and the matched case, so the rows show paused or
            // playing correctly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes the index current. If the adapter has that item and the service is bound, it hands the
     * playlist over and sends the play action with the index; the title label is then refreshed by
     * the service's broadcasts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            startService(intent);

            // Title will be sent from the service
            trackTitleView = null;

            // Binding again covers a connection that was lost after audioService was set. A
            // service that is still bound just gets its controls refreshed.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update visuals
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Show toast message and cache for reuse
     *
     * If text is empty or null, nothing happens.
     */
    private void showToast(final String text) {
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

    /**
     * Resolves the stored path through the cache service and checks for the file on disk. It
     * returns false without a cache service or with an empty path.
     */
    private boolean hasCachedFile(String path) {
        return (cacheService != null &&
                path != null && path.length() > 0 &&
                new File(cacheService.getCachePath(path)).exists());
    }

    /**
     * True for any non-null text that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    //
    // Ringtone management
    //

    private void setRingtoneFromPlaylist(int trackIndex, int type) {
        // The checks run in order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and for ringtones the device has telephony. Each
        // failure shows a long toast, and only a full pass starts SetRingtoneService with the
        // item, the folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone on no-telephony devices
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws, so callers must
     * pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the saved state, then decides where the playlist
        // comes from. If the manager is busy it waits for its broadcast; an expandable playlist is
        // loaded from file; a fixed one is built directly from the resource arrays and shown at
        // once.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Action bar
        setToolbarTitle(R.string.Audio476140_activity_title);

        // Playback control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub, and the stub is hidden if inflation returns
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button actions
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use linear layout for the list with default orientation
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor is later passed to AppResources.getLabel for the fallback share text.
        if (defaultColor == -1) {
            defaultColor = AppResources.resolveDefault(this);
        }

        // Track info and start playback
        boolean showingTrackInfo = false;
        // The local showingTrackInfo also becomes true when a fetch was in progress at save time,
        // so the playlist load below runs without an age limit. The field keeps only the saved
        // dialog flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These key spellings must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // Track info is still being retrieved
                showingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            // Playlist and progess state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean jumpedFromNotification = false;
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a rotation does not replay the requested
        // track. The notification flag then stops autoPlayOnStart from starting track 0.
        if (intent != null) {
            // Track to play once the playlist is ready
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // In case the activity was just started from a notification,
            // prevent playback
            jumpedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh start that didn't come from a notification
        autoPlayOnStart = savedInstanceState == null && !jumpedFromNotification;

        // If there is a valid playlist, load otherwise expand

        if (Audio476140_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set the status only on a fresh start
            if (savedInstanceState == null) {
                // Reached while the manager is already loading or expanding, so no new request is
                // sent and the result arrives through the registered receiver. On a fresh start
                // the expandable flag and the refresh action come from the arrays; after a restore
                // they come from the saved state.
                playlistExpandable = Playlist.fromResources(this,
                        R.array.Audio476140_track_types,
                        R.array.Audio476140_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding, start refresh animation
            if (Audio476140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.fromResources(this,
                    R.array.Audio476140_track_types,
                    R.array.Audio476140_track_files);

            // Expandable playlists are read from the saved file. The 24-hour limit applies unless
            // the info dialog is up or a fetch was in progress.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't load with expiration time if showing track info or
                // getting track info
                if (this.showingTrackInfo || showingTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    // Expire playlist after 24 hours
                    loadPlaylist(86400000L);
                }
            } else {
                // Build playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476140/playlist_906522_714185_476140";
                expander = expander.withResources(this,
                        R.array.Audio476140_track_files,
                        R.array.Audio476140_track_titles,
                        R.array.Audio476140_track_descriptions,
                        R.array.Audio476140_track_types);
                expander.mode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.owner = getClass().getName();
                // A fixed playlist is complete at this point, so refreshList can bind and
                // auto-play without waiting for the manager.
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        LinearLayout adMarginLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adMarginLayout);

        // Remember rotation state
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout when the base class reports a delayed load.
        LinearLayout adMarginLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adMarginLayout);
    }

    /**
     * Apply theme colors; -1 takes the color from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // A color of -1 means the selected color comes from the toolbar theme, and the previous
        // value stays if that theme is missing. The unselected color starts equal to it and
        // becomes a contrasting color when the theme exists. Playback buttons and labels get the
        // selected color; the two mode indicators get the unselected one.
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                selectedColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, resId));
            }
        } else {
            selectedColor = color;
        }
        unselectedColor = selectedColor;
        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            unselectedColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, resId), selectedColor);
        }
        ImageView view = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int actionTextColor, int dominantColor) {
        // The controls background takes the action text color. The dominant color becomes the tint
        // passed to applyThemeColors, where -1 again means the theme color.
        if (actionTextColor != -1) {
            toolbarColor = actionTextColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominantColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476140_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once per id. The info dialog clears showingTrackInfo on OK or
        // cancel. On back, the loading dialog cancels the running fetch, clears the pending item
        // so a restore does not restart it, and removes itself so the next request builds it anew.
        LayoutInflater inflater;
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Show track metadata

                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_LOAD_TRACK_INFO:
                // Extract track metadata

                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. For the info dialog it fills the inflated view, hiding each
        // optional section with its heading and divider when the value is empty. For the loading
        // dialog it starts the fetch: live sources fetch the station page, while bundled assets
        // and remote files are decoded for metadata, and each failure posts an error dialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Always set the view to the available information

                TextView view;
                String text;
                View heading;
                View line;
                boolean visible;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    view.setText(text);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = false;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visible = true;
                }
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visible = true;
                }
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visible = true;
                }
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visible = true;
                }
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visible = true;
                }
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so that the restored offset is applied after the new text has
                            // been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } // DIALOG_TRACK_INFO
        else if (id == DIALOG_LOAD_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a live source whose URI equals lastBadHtml, the network is skipped and the
                // info dialog reopens with empty station info. Any other live URI starts an
                // HtmlFetchTask.
                if (item.source.isLive()) {
                    // Internet stream

                    if (isNewHtml(item.uri)) {
                        // Keep the pending item, it may be restored from saved instance
                        pendingTrackItem = item;

                        // Async callbacks for HTML retrieval
                        HtmlFetchTask.ResponseCallback htmlCallback = new HtmlFetchTask.ResponseCallback() {
                            @Override
                            public void onResponseReady(ShoutcastInfo shoutcastInfo) {
                                // The task has decoded the page; a page it can't decode arrives
                                // in onResponseError. A good decode resets lastBadHtml.
                                lastBadHtml = "";
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onResponseError(final int errorCode) {
                                // Clears the fetch state first so a rotation does not restart the
                                // fetch, then posts the dialog change to the UI thread through the
                                // handler. An errorCode of -1 adds no number to the message.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                                                    // Show dialog of failure
                                                    String failureText = getString(R.string.track_decode_error);
                                                    if (errorCode != -1) {
                                                        failureText += " " +
                                                                errorCode;
                                                    }
                                                    new android.support.v7.app.AlertDialog.Builder(Audio476140.this)
                                                            .setMessage(failureText)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public final void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .create()
                                                            .show();
                                                }
                                            });
                                }
                            }
                        };

                        // Fetch on another task to not block the UI
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        // Same source, show same data again
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } // isLive
                else {
                    // Embedded or downloaded track or local file, decode it

                    pendingTrackItem = item;

                    // Async callbacks for metadata retrieval
                    MediaMetadataTaskCallback metadataCallback = new MediaMetadataTaskCallback() {
                        // Decoded values go straight to showTrackInfo, which posts to the UI
                        // thread itself. The description argument is not passed on; the dialog
                        // uses the item's description instead.
                        @Override
                        public final void onMetadataReceived(String title, String artist, String album, String year, String description) {
                            // Show track info dialog
                            showTrackInfo(item, ShoutcastInfo.empty(), title, artist, album, year);
                        }

                        @Override
                        public final void onIOException(final IOException e) {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_LOAD_TRACK_INFO);

                                                // Show dialog of failure
                                                String failureText = getString(R.string.track_decode_error);
                                                if (e != null) {
                                                    failureText += " " +
                                                            e.toString();
                                                }
                                                new android.support.v7.app.AlertDialog.Builder(Audio476140.this)
                                                        .setMessage(failureText)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public final void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .create()
                                                        .show();
                                            }
                                        });
                            }
                        }
                    };

                    // Prepare decoding for bundled resources
                    if (item.isLocal()) {
                        // Asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Bundled assets are opened from the playlist folder. Example: folder
                            // audio and URI a.mp3 open audio/a.mp3, and an empty or missing folder
                            // uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // An IOException from openFd ends the fetch before it starts and shows
                            // the internal-error message instead of the decode error.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_LOAD_TRACK_INFO);
                                        new android.support.v7.app.AlertDialog.Builder(Audio476140.this)
                                                .setMessage(getString(R.string.track_decode_internal_error))
                                                .setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public final void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote file
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                        // Remote files are decoded from their URI by a separate task, which
                        // reports through the same callback.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } // ! isLive
            } else // ! item
            {
                // Without a pending item there is nothing to fetch, so the loading dialog is
                // removed and an internal-error message is shown.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                                    // Show dialog of failure
                                    String failureText = getString(R.string.track_decode_internal_error);
                                    new android.support.v7.app.AlertDialog.Builder(Audio476140.this)
                                            .setMessage(failureText)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            });
                }
            }
        } // DIALOG_LOAD_TRACK_INFO
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        showTrackInfo(item, shoutcastInfo, null, null, null, null);
    }

    /**
     * Clears the fetch state at once, then replaces the loading dialog with the info dialog on the
     * UI thread. With station info, the title gets the station name after a blank line, plus a
     * block of status, listener, peak, maximum and bitrate lines. Without it, a decoded title is
     * preferred over the item's.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo,
                               final String metaTitle, final String artist,
                               final String album, final String year) {
        // Launch dialog on the UI thread

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Dismiss loading dialog
                            removeDialog(DIALOG_LOAD_TRACK_INFO);

                            // Combine metadata

                            String title;
                            String description;
                            String shoutcastText = "";
                            // empty() is compared by identity, so only that exact instance counts
                            // as no station info.
                            if (shoutcastInfo != null &&
                                    shoutcastInfo != ShoutcastInfo.empty()) {
                                String newLine = System.getProperty("line.separator");

                                description = shoutcastInfo.getStationName();
                                if (description.length() > 0) {
                                    title = item.title + newLine + newLine +
                                            description;
                                } else {
                                    title = item.title;
                                }

                                // online is treated as a flag: any nonzero value reads as online.
                                shoutcastText = getString(shoutcastInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                                shoutcastText += newLine +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.totalListeners);

                                shoutcastText += newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners);

                                shoutcastText += newLine +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners);

                                shoutcastText += newLine +
                                        getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate);
                            } else {
                                title = (metaTitle != null && metaTitle.length() > 0) ?
                                        metaTitle : item.title;
                            }

                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcastText;
                            // Artist, album and year come from the decoded metadata, or are
                            // cleared so values from an earlier track do not show. The description
                            // comes from the item, and scrolling restarts at the top.
                            trackInfoArtist = artist != null ? artist : "";
                            trackInfoAlbum = album != null ? album : "";
                            trackInfoYear = year != null ? year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // Pass the message to the dialog for formatting
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as an always-visible action when enabled and removes it otherwise. The
        // refresh item stays only when needRefreshAction is set, and a refresh requested earlier
        // starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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

        // Indefinite refresh action
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Started before the menu was ready
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle menu selection

        MenuItem mitem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, checks the submenu items that match the saved shuffle and
        // repeat modes.
        if (mitem != null) {
            SubMenu smenu = mitem.getSubMenu();
            if (smenu != null) {
                mitem = null;
                Playlist.ShuffleMode mode = loadShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        mitem = smenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        mitem = smenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        // Update repeat menu selection

        mitem = menu.findItem(R.id.repeat_mode);
        if (mitem != null) {
            SubMenu smenu = mitem.getSubMenu();
            if (smenu != null) {
                mitem = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        mitem = smenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        mitem = smenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        mitem = smenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts the current index, or index 0 without
        // a playlist. Previous and next go to the service when it plays this list and otherwise
        // only move the list's pointer. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK
        // and ALL_TRACKS back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to the previous track in the list
                        playlist.previous();

                        // Refresh the list UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to the next track in the list
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Refresh the list UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
                // SEQUENTIAL.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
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

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids for the context menu. Each entry's item id carries the track index, which
     * onContextItemSelected reads back.
     */
    private static final int CONTEXT_GROUP_RINGTONE   = 1;
    private static final int CONTEXT_GROUP_NOTIFY     = 2;
    private static final int CONTEXT_GROUP_ALARM      = 3;
    private static final int CONTEXT_GROUP_SHARE      = 4;
    private static final int CONTEXT_GROUP_CACHE_ADD  = 11;
    private static final int CONTEXT_GROUP_CACHE_KEEP = 12;
    private static final int CONTEXT_GROUP_CACHE_SYNC = 13;
    private static final int CONTEXT_GROUP_PLAYER     = 14;
    private static final int CONTEXT_GROUP_PLAYITEM   = 15;
    private static final int CONTEXT_GROUP_PAUSE      = 16;
    private static final int CONTEXT_GROUP_STOP       = 17;
    private static final int CONTEXT_GROUP_REWIND     = 18;
    private static final int CONTEXT_GROUP_CACHE_CLR  = 19;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menuObj, int id) {
        // Adds entries only for a valid index: track info when the item exists, ringtone when
        // enabled and the device has telephony, then notification, alarm and share when enabled.
        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                item = playlist.getItem(id);
                if (item != null) {
                    menuObj.setHeaderTitle(item.title);
                    menuObj.add(CONTEXT_GROUP_TRACK_INFO,
                            id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menuObj.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menuObj.add(CONTEXT_GROUP_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menuObj.add(CONTEXT_GROUP_NOTIFY, id, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menuObj.add(CONTEXT_GROUP_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menuObj.add(CONTEXT_GROUP_SHARE, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id picks the action. An id of -1 and
        // unknown groups go to the parent. started marks the actions that begin playback.
        boolean started = false;

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        Intent intent;
        switch (group) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();

                        // Store the pending item, the dialog starts the retrieval
                        pendingTrackItem = item;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;

            // Each sound type first needs write-settings access. With access granted the
            // storage-permission step runs; otherwise the settings screen comes first and
            // onActivityResult resumes the request.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFY:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM, index);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    String title;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The share text falls back to the app label when the built text is
                            // empty.
                            title = buildNowPlayingText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppResources.getLabel(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and arranges playback once it finishes. A play intent for the
            // service, with the index, the playlist id and a pending load intent for this playlist
            // file, is wrapped in a PendingIntent. Without a bound cache service, the same request
            // goes out as a start-service intent.
            case CONTEXT_GROUP_CACHE_ADD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Fresh ids from IdGenerator give each PendingIntent its own request code,
                        // so an earlier one with the same action is not reused with its old
                        // extras.
                        int ticket = IdGenerator.next();
                        Playlist newPlaylist = playlist;
                        String title = item.title;
                        intent =
                                new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null,
                                        this, AudioService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                        if (newPlaylist != null) {
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio476140_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio476140_PlaylistManager.createLoadIntent(this,
                                "Audio476140_playlist.json");
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, ticket, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                intent =
                                        new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without auto-play, either directly or through the cache
            // service's start intent.
            case CONTEXT_GROUP_CACHE_KEEP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                        } else {
                            intent =
                                    new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancels a download in progress; only done while the cache service is bound.
            case CONTEXT_GROUP_CACHE_SYNC:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Deletes the cached file, either directly or by intent when the cache service is not
            // bound.
            case CONTEXT_GROUP_CACHE_CLR:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            intent =
                                    new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_PLAYER:
            case CONTEXT_GROUP_PLAYITEM:
                playTrack(index);
                started = true;
                break;

            // Pause and stop act only when the service holds this playlist and the index is
            // playable.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // On the service's own playlist it seeks to 0 and resets the stored progress.
            // Otherwise only the stored progress is reset, and only when the cache service is
            // bound.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean notifyAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        int position = 0;
                        audioService.seekTo(position);

                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUri(index), position);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(
                                playlist.getUri(index), 0);
                        notifyAdapter = true;
                    }

                    if (notifyAdapter) {
                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (started) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services and registers the three receivers. onStop undoes
        // each step, and the null checks here keep a second onStart from doing them twice.
        super.onStart();

        // Save the player for later
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService, so a playTrack call before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent intent =
                    new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register for playlist manager broadcast
            IntentFilter filter =
                    new IntentFilter(
                            "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update playback controls
        updateSeekBarAndControls();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // Store the track info task item for retrieval
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info and progress

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // The scroll offset is read from the live view, so the restored dialog returns to
                // the same place.
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track metadata

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Playlist and progress

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save playback status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists refresh on restart. An expanded status expands again, a saved
        // one is reloaded with the 24-hour limit, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            // Resume ads
            AdManager.resume();

            PlaylistStatus status = Audio476140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Expire playlist after 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves the list row and the playlist state each time the activity leaves the foreground.
        super.onPause();

        // Save state
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        // Reverses onStart. It saves the playlist unless the manager is busy, stops the sync,
        // unbinds both services, unregisters the receivers and forgets the cached views.
        super.onStop();

        // Save playlist unless it's being saved or expanded
        if (playlistExpandable && !Audio476140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task right away
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind activity from audio service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove volatile references to the views

        trackTitleView = null;
        seekBar = null;

        // Stop indeterminate progress when we return
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference before
        // the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Unhandled ones, including both shuffle items, go on to the
        // parent, whose answer decides the result.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The share text prefers the service's current track and adds its URI for remote
            // items. Otherwise it uses the playlist's current item, and as a last resort the app
            // label.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppResources.getLabel(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                // Let the parent handle it
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Records the request, then acts at once if storage permission is already held. Otherwise it
     * asks for the permission, first explaining why when the platform suggests a rationale, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        // Store current request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale, then request again or clear the request

                final DialogInterface.OnClickListener clearListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode goes out as the request code, so the
                                        // result handler can map it back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio476140.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clearListener, cancelListener);
            } else {
                // Without a rationale, the permission is requested directly and the result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // Done, callbacks will handle the remaining logic
            return;
        }

        // Permission is already held, so the sound is set now and the pending request is cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Uses the stored track index because the result carries only the request code. A denied
        // or empty result sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the stored request resumes only if access is now
        // granted and both pending values are set; otherwise the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted, complete the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
