/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps per-track cache
 * states in step through a bound AudioCacheService. A track can also be set as ringtone,
 * notification or alarm sound, or shared. onCreate either builds the playlist directly from
 * resource arrays or asks Audio476132_PlaylistManager to load or expand it; the manager replies
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers the receivers, and onStop unbinds and unregisters them, so every service-dependent
 * path checks for null. Shuffle and repeat modes are stored in shared preferences, and the
 * settings and storage permissions are requested in a chain before a sound is set.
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
 * The activity is the click, item-click and context-menu listener for the PlaylistAdapter it
 * creates, so row events come back to onItemClick and onCreateItemContextMenu. The shared state
 * that almost every method reads is playlist, audioService and cacheService, and each of them can
 * be null at any time.
 */
public class Audio476132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * showDialog passes these ids to onCreateDialog and onPrepareDialog. Showing the progress
     * dialog is what starts a metadata fetch for trackInfoItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the permission chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;
    /**
     * Consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    /**
     * -1 means not yet resolved. onCreate resolves it, and the share paths use its label when no
     * track text is available.
     */
    int defaultTitleId = -1;

    /**
     * These two fields carry the pending request across dialogs, the settings screen and the
     * permission prompt. The code is 1 for ringtone, 2 for notification or 3 for alarm. Each path
     * that finishes or abandons the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates on first use and then reuses for every message.
     */
    private Toast toast = null;
    private CacheHelper trackInfoHelper;
    /**
     * applyThemeColors replaces both values; until then the active and inactive tints are equal.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
     * from calling bindService again while a bind is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Obtained in onCreate, which runs before the registrations in onStart and the unregistrations
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * All of these flags start true. They decide which context-menu entries are added and which of
     * them onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and
     * playTrack also drops trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Blink phase: when true, the next tick shows the time view; when false, the next tick hides
     * it.
     */
    private boolean titleBlinkOn = false;
    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until currentTimeView has been looked up. The visibility is applied
            // before the flip, so successive ticks alternate visible, invisible, visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * The no-argument constructor binds to the Looper of the thread that creates the activity,
     * which is the main thread. Task callbacks post dialog work here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * onStart registers this receiver for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the manager's replies. A LOAD request answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. NOT_LOADED starts an expansion, which answers with PLAYLIST_EXPANDED or
     * ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because afterwards
                // matches would compare against the new list. It is true when the service holds no
                // playlist or holds one matching the current list, so only an idle service, or one
                // already on this list, adopts the loaded copy.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // last choice wins over whatever the saved playlist holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through this static holder rather than in the
                // broadcast intent.
                Playlist loadedPlaylist = Audio476132_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after the playlist field has been reassigned, so
                    // the list it compares against is the newly loaded one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager. savePlaylist also
                    // republishes it as the loaded playlist.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Resets the seek bar, times and title for the new list object, then restores
                    // the pause blink when the service is paused on this list.
                    refreshPlayerState();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch mirrors PLAYLIST_LOADED with three differences. It does not save,
                // because the expand request already asked for a save after expanding. It does not
                // refresh the player state. It stops the refresh animation even when no playlist
                // was produced.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio476132_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion ends the spinner that expandPlaylist started;
                        // load and save errors change nothing on screen.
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
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs the storage-permission step for setting a sound. The pending fields are stored first so
     * that the rationale dialog or onRequestPermissionsResult can finish the job later. If the
     * permission is already granted, setAsSound runs at once; for example, requestCode 2 with
     * trackIndex 5 calls setAsSound(5, TYPE_NOTIFICATION) and then clears the pending fields.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true here after the user has denied the permission once without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need this permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int value) {
                                switch (value) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passing permissionRequestCode (1, 2 or 3) makes
                                        // onRequestPermissionsResult land on the case that matches
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio476132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Any button other than the positive one abandons the request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Not asked yet; just query permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing, but the pending fields are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age as an
     * extra. onCreate passes one day (24*60*60*1000 = 86,400,000 ms), or 0 when track info is
     * showing or pending. The answer arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.LOAD", null,
                this, Audio476132_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476132_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads playlist, audioService
        // and cacheService through it. A new task is created each time because an AsyncTask
        // instance can execute only once.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings each playlist entry's cache record into line with the keep-cached setting, the files
     * on disk and the service's playback state. It returns Boolean.TRUE when it changed any
     * record, and onPostExecute uses that to decide whether to redraw the list. It reads the
     * activity's fields from a background thread without locking.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio476132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Makes the cache state match the playlist, the kept files and the service
            Playlist currentPlaylist = activity.playlist;
            // A snapshot of the service reference, taken once so the whole pass uses the same
            // service.
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next sync.
                boolean keepCaches = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    // Decides whether the service's current item belongs to this list. When the
                    // service is playing another list, the empty item is used as the current
                    // track.
                    boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                    AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();
                    changed = false;

                    // isCancelled is checked on every pass, so a newer sync or onStop can end the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean currentItem = item.isSameTrack(currentTrack);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem curCacheItem = activity.cacheService.getCacheItem(uri);

                                // A kept entry loses the flag once keeping is turned off or its
                                // file is gone. For example, keepCaches false with kept true gives
                                // setKept(uri, false) and changed = true.
                                if (curCacheItem.kept) {
                                    if (!(keepCaches && activity.cacheFileExists(curCacheItem.path))) {
                                        activity.cacheService.setKept(uri, false);
                                        changed = true;
                                    }
                                } else if (curCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded, but not flagged as "kept"
                                    if (keepCaches && activity.cacheFileExists(curCacheItem.path)) {
                                        // A downloaded entry is promoted to kept when keeping is
                                        // on and the file exists; otherwise it is reset to NONE.
                                        activity.cacheService.setKept(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = curCacheItem.state;

                                // Queued entries are handed to the download queue only when
                                // auto-download is on and the item is downloadable and not a live
                                // source.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record then mirrors the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && currentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // When the service is neither playing nor paused, for example
                                    // while preparing or stopped, the record is left alone and the
                                    // pass is not counted as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }

                } else {
                    // With no service bound, only the kept and downloaded reconciliation runs, and
                    // playback markers are not touched.
                    int size = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem curCacheItem = activity.cacheService.getCacheItem(uri);

                                // Entries that are already in the right kept state skip the change
                                // counting through continue.
                                if (curCacheItem.kept) {
                                    if (keepCaches && activity.cacheFileExists(curCacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setKept(uri, false);
                                } else {
                                    if (curCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Downloaded, but not flagged as "kept"
                                    if (keepCaches && activity.cacheFileExists(curCacheItem.path)) {
                                        activity.cacheService.setKept(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be notified directly.
            Boolean changed = (Boolean) result;

            // Nothing changed, so don't bother refreshing the UI
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Content of the track-info dialog. onSaveInstanceState stores these fields and onCreate
     * restores them, so an open dialog shows the same text after the activity is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * The fetch that is currently running, whether HTML, asset or remote. Cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose info fetch failed. isNewHtml compares against it so that
     * the same stream is not fetched again.
     */
    volatile String lastHtml;

    /**
     * Set from Playlist.fromResources. It decides whether the list comes from the manager service,
     * whether onStop saves it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It lets the first track
     * start playing once, after both the playlist and the service are available.
     */
    private boolean initialLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When an expansion starts before the menu exists, startProgressWhenReady stays set and
     * onCreateOptionsMenu starts the animation. needRefreshAction decides whether the refresh item
     * is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The text last passed to setTrackTitle. The receivers compare it with the no_track
     * placeholder, and it is saved across recreation.
     */
    private String statusText;
    boolean showingTrackInfo;

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a remote item then gets " "
     * plus its URI appended. An untitled item falls back to its URI. The result is then formatted
     * into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present; a bare title is used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                // Remote items carry their URI so that the recipient can open the stream.
                if (item.isRemote()) {
                    String withUri = "";
                    if (title.length() > 0) {
                        withUri += title + " ";
                    }
                    withUri += item.uri;
                    result = withUri;
                }
            } else {
                // Without a title the URI is used, or an empty string when there is no URI either.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The text is wrapped even when it is empty, so callers receive the formatted resource
        // string.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * A named preferences file that stores PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences file that savePosition uses.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. valueOf never returns null and
     * throws for an unknown stored name, so the fallback chain below runs only when prefs is null.
     * In that case the playlist's mode, then the service's mode, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default and the final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    // Binds the activity to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference. The reference can come back
            // null, which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Brings the seek bar, times, title and buttons into line with the service's state as
            // soon as it becomes reachable.
            refreshPlayerState();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Here, playing means the service holds a non-empty list; an empty or missing list
                // lets the activity hand over its own without auto-play.
                boolean playlistIsPlaying = servicePlaylist != null && servicePlaylist.size() != 0;

                if (!playlistIsPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service may already hold an equivalent playlist; adopt it
                    if (playlist.matches(servicePlaylist)) {
                        // After this assignment the activity and the service share one list
                        // object, so index changes made by either side are visible to the other.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play is allowed when the service is idle, or paused on a different list.
                // For example, if the service is paused on this same list the value is false, so
                // returning to the screen does not restart the track.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack from the intent takes precedence over initialLoad.
                // Both are consumed here, so auto-play happens at most once whether this path or
                // refreshList gets there first.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    // First time through; trigger sound
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Every state change also re-syncs the cache markers so that the row badges follow
                // playback.
                startCacheSync();
                String stateText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or is not a constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn so that per-track play states follow the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlayerState sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the placeholder. When the service is stopped and a
                // real title is showing, the title is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service is told its current file name and merges this activity's own
     * cache file, and then the first sync runs. cacheService must be assigned before
     * startCacheSync because the task reads it from the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476132_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoHelper = null;
        }
    };

    /**
     * Returns false for a missing service or a null or empty name; otherwise it checks the path
     * that the cache service resolves for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint. Every other mode resets the
     * shuffle icon and takes the inactive tint. A missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            final int color;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and then to the service's list. When the mode is
     * SHUFFLE, each list is shuffled. The service's list is shuffled a second time only when
     * isSameAs reports that it differs from the activity's list. The mode is then committed
     * synchronously to preferences, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
                boolean differentTracks = playlist != null ? !servicePlaylist.isSameAs(playlist) : true;

                if (differentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by tint, which the final setColorFilter applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            final int color;

            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode. The activity's list gets the field
     * directly. The mode is then shown, committed to preferences and optionally announced in a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and the
     * toast shown.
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
     * Exactly one of the play and pause buttons is visible. Pause is shown only when playing is
     * true and the service is on this playlist, so a service playing some other list still shows
     * play here.
     */
    private void updatePlayControls(boolean playing) {
        final boolean showPauseButton = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch is available, so the active tint is read from the
     * toolbar theme when one exists. The inactive tint is a contrast colour for the active tint in
     * that theme, or equals the active tint when there is no toolbar theme. Transport buttons and
     * times get the active tint; the mode indicators get the inactive tint.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);            // back                 (previous file)
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);            // forward              (next file)
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * From Android M, writing system settings needs a grant that only the system settings screen
     * can give. The positive button opens that screen for this package. Its result returns to
     * onActivityResult as REQUEST_WRITE_SETTINGS, which then continues with saveWithPermission
     * using the stored pending fields.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int value) {
                        switch (value) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    private boolean canWriteSettings() {
        // Below Android M the permission is granted at install time, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live source, and that a ringtone is only set on a device
     * with telephony. Each failure shows a toast. When every check passes, SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // A live stream can't be set as ringtone, notification sound or alarm sound
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        ringtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type. The callers pass only the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int strResourceId = -1;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(strResourceId);
    }

    /**
     * Both buttons share one click listener, which tells them apart through the button value.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Marks the index as current in the activity's list and fetches the item through the adapter.
     * It does nothing when there is no item or no service. Otherwise it hands the list to the
     * service and starts the service with its play action and the index; it binds if not yet
     * bound, or else refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate before any path can reach here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no view is found, so receivers and saved state see the
        // latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Resets the seek bar to 0 and the current time to "0:00". The seek bar is looked up first if
     * it has not been found yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping is skipped until the time view exists. Making the view visible ensures a stop
        // in the middle of a blink cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops the chain as soon
     * as it does not. A position of -1 means unknown: the bar receives -1 and the text shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and the playlist exist and the service's list matches this
     * one.
     */
    private boolean isPlayingPlaylist() {
        return audioService == null || playlist == null
                ? false
                : playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again on each call. If the service is missing or on another list,
     * every control is reset and the placeholder title shown. Otherwise it sets the maximum to the
     * duration, shows the position and total time, starts the progress updater while playing, and
     * installs the seek listener.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                seekBar.setEnabled(true);
                // If no track loaded, don't do these
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when nothing meaningful is shown yet, so
                    // an error message or a title from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(seek);
                                }
                                setCurrentTimeText(TimeFormatter.format(seek));
                            }
                        }
                    }
                });

                updatePlayControls(audioService.isPlaying());

                return;
            }
        }
    }

    /**
     * For a live stream with station info, the title gets the station name after a blank line, and
     * a status summary is built from the listener and bitrate figures. Without info, only the item
     * title is used. Artist, album and year are blanked in both cases because they are not
     * available for streams.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // The comparison is by reference, so the object returned by ShoutcastInfo.empty(), which
        // the error paths pass, counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getStationName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStationName() : item.title;
            shoutcastText = getString(
                    info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running-task markers and posts the dialog work to the main thread, because fetch
     * callbacks may arrive elsewhere. The progress dialog is removed before the info dialog is
     * filled and shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a new list to the service, carrying over the current index when the service's list
     * matches the new one. The index is kept when the new list holds the service's current item at
     * the same index; otherwise the item is searched for by identity, then by URI. For example, if
     * the service is on index 3 playing track X and the new list has X at 5, the new list gets
     * index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new list itself.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playing an unrelated list keeps its list, and the new one is
                        // not handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // The service's player state is copied onto the new list so that row badges stay
                // correct.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, with the activity as all three listeners, and later only
     * swaps its playlist. It restores the scroll position that savePosition stored and then runs
     * the one-time auto-play check once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio476132));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads from the activity-private preferences, where savePosition writes listIndex, not
        // from the named file of getAppPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Parsed as !isActive() || (isPaused() && !samePlaylist). A paused track from this
                // same playlist is therefore not restarted.
                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialLoad) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play, initialLoad is left untouched.
                return;
            }

            initialLoad = false;
        }
    }

    /**
     * Before the menu exists, only the flag is set; onCreateOptionsMenu starts the animation once
     * refreshMenuItem is known.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, with -1 treated as 0, together with the playlist's
     * player state and current index, so the list can return to the same place.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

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
     * The list is published through the manager's static holder before the service starts, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.SAVE", null,
                this, Audio476132_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476132_playlist.json");
        Audio476132_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a builder-made list with the playlist key and the current modes, then passes the
     * ids of the four resource arrays for the manager to fill it from. The result is saved
     * afterwards and announced as PLAYLIST_EXPANDED or ERROR. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio476132_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Audio476132/playlist_906522_714185_476132";
        builder.mode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = this.getClass().getName();
        Playlist playlist = builder.build();

        Audio476132_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476132_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476132_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476132_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476132_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476132_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Index to auto-play, or -1 for none. It is read from the launching intent only on a fresh
     * create and consumed by the first auto-play check.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands the list to the service and starts the current index, or 0 when there is no list.
     * Previous and next go through the service when it is playing this list; otherwise they move
     * the index locally and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {                            // Back
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {                            // Forward
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {            // Shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {            // Repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();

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

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. Track info (group 6) needs an item, the ringtone entry
     * (group 1) also needs telephony, and each sound or share entry appears only while its flag is
     * on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * When no TelephonyManager is available, the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared ParentChecker for the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeResId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeResId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When sharing is on, the share item is always shown as an action with its icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is true, and a spinner
     * deferred by startRefreshAnimation starts here. The superclass's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu0) {
        MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu0);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu0.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu0.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu0.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu0.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu0, false);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, decides whether
     * to auto-play, and then either requests the playlist from the manager, builds it directly, or
     * waits for a manager operation already running. Ads, the display rotation and the theme
     * colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476132_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            // If the controls layout does not inflate, the stub is hidden.
            if (stub.inflate() == null) {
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);            // back                 (previous file)
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);            // forward              (next file)
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle); // checkbox indicator
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat); // checkbox indicator
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later methods use recyclerView without checking it, so this lookup has to succeed.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppResources.resolveDefault(this);
        }

        boolean trackInfoPending;

        // A saved non-null trackInfoItem means a fetch was interrupted, so track info counts as
        // pending and the playlist is reloaded without a maximum age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Read only on a fresh create, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        initialLoad = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested from the saved file with a
        // one-day maximum age (24*60*60*1000 = 86,400,000 ms), or 0 while track info is showing or
        // pending. A non-expandable list is built here directly from the resource arrays and shown
        // at once.
        if (!Audio476132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476132_track_types, R.array.Audio476132_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long age = !showingTrackInfo && !trackInfoPending
                        ? 24 * 60 * 60 * 1000
                        : 0;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio476132/playlist_906522_714185_476132";
                builder = builder.withResources(this, R.array.Audio476132_track_files,
                        R.array.Audio476132_track_titles,
                        R.array.Audio476132_track_descriptions,
                        R.array.Audio476132_track_types);
                builder.mode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is busy, so the result will arrive by broadcast; the spinner is
            // restarted if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(this, R.array.Audio476132_track_types, R.array.Audio476132_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio476132_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(Audio476132.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // So we can detect device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(Audio476132.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog's view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach it. Closing the dialog either way clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The info dialog is filled from the trackInfo fields, and each empty section is hidden
     * together with its heading and divider. Preparing the progress dialog is what starts a fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view has not
            // been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is restored in a post so that it happens after the text has been
                    // laid out.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = trackInfoItem;

            // With no item to fetch, the progress dialog is removed through a post rather than
            // from inside its own preparation.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                return;
            }

            // For a live stream, station info is fetched as HTML unless the URI is the one that
            // failed last time. An error records the URI in lastHtml and shows the dialog without
            // station info.
            if (item.source.isLive()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    HtmlFetchTask.ResponseCallback callback = new HtmlFetchTask.ResponseCallback() {
                        @Override
                        public void onResponseReady(ShoutcastInfo info) {
                            showTrackInfoDialog(item, info);
                        }

                        @Override
                        public void onResponseError(int errorCode) {
                            lastHtml = item.uri;
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    };
                    HtmlFetchTask htmlTask = new HtmlFetchTask(callback);

                    metadataTask = htmlTask;
                    htmlTask.execute(item.uri);
                } else {
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                }
            } else {
                // Other items are read for tags, from an asset for local items and from the URI
                // for remote ones. Empty tag values fall back to the item's own title and
                // description.
                trackInfoItem = item;

                MediaMetadataTaskCallback callback = new MediaMetadataTaskCallback() {
                    @Override
                    public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                        metadataTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onIOException(IOException e) {
                        showTrackInfoDialog(item, null);
                    }
                };

                // A local file name is prefixed with the playlist folder when one is set; for
                // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                if (item.isLocal()) {
                    AssetMetadataTask localTask = new AssetMetadataTask(callback);
                    metadataTask = localTask;
                    try {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }

                        // openFd throws IOException for a missing asset, which ends the fetch with
                        // a toast showing the URI.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
                        localTask.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Toast.makeText(Audio476132.this, item.uri, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Items handled here return true. Anything left unhandled goes to the superclass, including
     * the two shuffle items, which leave handled false after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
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
            // The share text prefers the service's current track title and adds the URI for a
            // remote item. It falls back to describeItem for this list's current item, and finally
            // to the app label.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppResources.getLabel(this, defaultTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Runs the action chosen from a row's context menu: the group id selects the action and the
     * item id is the track index. Sound entries go through the settings and storage permission
     * chain. Download, play, pause, stop, rewind and delete entries act on the services. Unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        // An item id of -1 does not name a track, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;
        Intent intent = null;

        switch (menuItem.getGroupId()) {
            case 1:
                // Without write-settings access the chain starts with the system screen; otherwise
                // it goes straight to the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    String message;
                    int toastId = -1;

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);

                        if (item != null) {
                            message = describeItem(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppResources.getLabel(this, defaultTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastId = R.string.error_no_playlist;
                    }

                    if (toastId != -1) {
                        Toast.makeText(Audio476132.this, toastId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null) {
                        item.source.isLive();

                        // Remember the item so the right track info is shown
                        trackInfoItem = item;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Each PendingIntent gets a new request code because the platform treats
                        // intents that differ only in extras as equal, and one would otherwise
                        // replace another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, Audio476132.this, AudioService.class);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                        }
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476132_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", trackTitle);
                        }

                        // The service also receives a PendingIntent that reloads this playlist
                        // file, so it can rebuild the list if needed.
                        Intent loadIntent = Audio476132_PlaylistManager.createLoadIntent(Audio476132.this, "Audio476132_playlist.json");
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent intentOnDownload = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (intentOnDownload != null) {
                            if (cacheService != null) {
                                // When the cache service is not bound, it is started with a
                                // DOWNLOAD action carrying the URI and the play-on-finish intent
                                // instead.
                                cacheService.download(item.uri, false, true, intentOnDownload);
                            } else {
                                // Start the cache service first
                                intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", intentOnDownload);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio476132.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                        } else {
                            // Start the cache service first
                            intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:                                                    // pause
                // Pause and stop act only on the track the service is playing from this list; any
                // other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && trackIndex == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:                                                    // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && trackIndex == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: {                                                  // rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the playing track, the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && trackIndex == playlist.getCurrentIndex()) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Remove the cached file
                        if (cacheService != null) {
                            // When the cache service is not bound, it is started with a DELETE
                            // action for the URI instead.
                            cacheService.deleteFile(item.uri);
                        } else {
                            // Start the cache service first
                            intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * False for null, and false for the URI whose fetch failed last.
     */
    private boolean isNewHtml(String html) {
        return html != null
                && !html.equals(lastHtml);
    }

    /**
     * Stores the dialog content, the fetch in progress and the menu flags so that onCreate can
     * rebuild them. The scroll offset is read from the live dialog view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476132_activity_title);
    }

    /**
     * A vibrantColor of -1 leaves the controls' background unchanged; the tints are recomputed in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int controlSwatchColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(controlSwatchColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and the playback index whenever the screen loses focus.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * For expandable lists, an expansion the manager reports as finished is run again, and a saved
     * list is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio476132_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and binds the cache service
     * unless it is bound. The three local receivers are registered once each, and the controls are
     * refreshed so that they show current state before any broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh everything on screen
        refreshPlayerState();
    }

    /**
     * Saves an expandable list unless a save is already running, and cancels the cache sync. It
     * unbinds both services, unregisters the three receivers and drops the cached views, which the
     * next start looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save a copy of the playlist if necessary
        if (playlistExpandable) {
            if (!Audio476132_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so that its callback cannot show dialogs on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1 to 3 are the ones saveWithPermission requests. A grant finishes setting the sound
     * for the pending track; a denial does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Settings permission granted, so continue with the storage permission
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass also receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
