/*
 * Runs an audio playlist screen: a RecyclerView of tracks, player controls bound to AudioService,
 * download state from AudioCacheService, and per-track ringtone, notification, alarm, share and
 * info actions. The playlist is either built directly from resource arrays or, when
 * Playlist.fromResources reports it expandable, requested from Audio476134_PlaylistManager, whose
 * results arrive as local broadcasts in PlaylistManagerReceiver. AudioServiceReceiver turns player
 * broadcasts into seek bar, title and button updates and restarts CacheSyncTask to reconcile cache
 * states. Services are bound and receivers registered in onStart and released in onStop. Shuffle
 * and repeat modes persist in preferences, independent of any playlist.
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
import android.graphics.Color;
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
 * The activity is its own listener in three roles: onClick serves the control buttons, onItemClick
 * serves taps on playlist rows, and onCreateItemContextMenu fills the long-press menu for a row,
 * whose selection then comes back through onContextItemSelected.
 */
public class Audio476134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The defaults are stored as enum names because the preferences hold strings; getPlaylistMode
     * and getRepeatMode turn them back into constants with valueOf, so a stored value must be an
     * exact constant name.
     */
    private static final String DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened, and
     * matched again in onActivityResult to resume a pending sound save.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The codes 1 to 3 serve three purposes. They are the context-menu group ids added in
     * onCreateItemContextMenu, they are the runtime permission request codes passed to
     * requestPermissions, and they select the branch in onRequestPermissionsResult. Changing one
     * value changes all three uses together.
     */
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_WRITE_PERMISSION = 3;

    /**
     * For detecting if parentClassNames is reachable.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppResources.resolveDefault, and the
     * share actions use it to label the text when no track name is available.
     */
    int brandResId = -1;
    /**
     * Set only from a valid toolbar swatch in onToolbarSwatchReady, which also paints the controls
     * background with it.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitleText, even when the view is missing. It is saved
     * in the instance state and compared against the no_track string to decide whether a service
     * title may overwrite what is shown.
     */
    private String statusText;

    /**
     * The trackInfo fields hold what the info dialog (id 2) displays. The metadata callbacks fill
     * them, onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated dialog
     * shows the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate finds it and the restored progress dialog restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask infoTask;

    /**
     * Compared with a stream url in canFetchShoutcastInfo; a match skips the network fetch. It is
     * kept across recreation under its saved key.
     */
    volatile String lastInfoHtml;
    private Playlist playlist;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean shareActionVisible = true;
    private CacheHelper cacheHelper;
    private View trackInfoView;

    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * whether onRestart re-checks the manager and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    private CacheSyncTask cacheSyncTask;
    private boolean refreshActionPending;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; without it the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it. It gates the
     * filling in onPrepareDialog and the saving of the scroll offset.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * With pendingPermissionType this holds a sound save across the permission and settings round
     * trips; -1 in either means nothing is pending. pendingPermissionType actually carries the
     * playlist index of the chosen row.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * An index from the AutoPlayTrack intent extra, or -1. Once a service and a playlist are both
     * present it is played (if allowed) and reset, whichever of refreshList and onServiceConnected
     * sees both first.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created once in showToast and reused, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected,
     * so a disabled action cannot run even if a matching group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the elapsed-time text between visible and invisible. startBlinking runs it
     * while the player is paused on our list, and stopBlinking stops it and forces the text
     * visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * The seek progress update timer when the player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position from the service and reposts itself after 1000 ms only
            // while the service is playing, so the loop ends by itself after a pause or stop. A
            // position of -1, meaning none, is passed to setProgress (the bar clamps it to 0) and
            // the text shows 0:00.
            if (audioService != null &&
                    seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so the metadata callbacks post their dialog
     * changes through it to run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF. Both colors
     * keep this until applyThemeColors replaces them.
     */
    private int primaryColor =
            Color.WHITE & 0xdfffffff;
    private int secondaryColor =
            Color.WHITE & 0xdfffffff;
    /**
     * serviceBound is set only in onServiceConnected; serviceBinding marks a bindService call
     * still waiting, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.get(), which can yield null,
            // so every use below checks audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before the playlist
            // hand-over, so seek bar and buttons reflect whatever the service is already playing.
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Without a loaded playlist the whole hand-over and auto-play step is skipped;
            // refreshList performs it later when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When matches reports the same list, our field takes the service's object, so
                    // both sides share one list and the adapter follows the service's current
                    // index. A non-matching service list is left alone.
                    if (playlist.matches(serviceList)) {
                        // The service manages our playlist, so use the same playlist object.
                        playlist = serviceList;
                        // The same startPosition = 0 and setAutoPlay(false) pair follows every
                        // hand-over of a playlist to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If there is no service playlist yet, assign ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: a stopped service gives true; a service paused on another screen's list
                // (matches false) gives true; a service playing anything, or paused on this same
                // list, gives false, so an ongoing session is not interrupted.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over the plain start-on-open
                // request, which plays index 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later
                    // reconnection or refreshList does not try again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators are updated last because the mode getters can fall back to the
            // service's modes once it is bound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /** For connecting to the AudioCache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at its current file and this screen's own cache file is
            // merged in before the first sync. startCacheSync follows because CacheSyncTask does
            // nothing while audioCacheService is null.
            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio476134_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache helper is dropped with the connection.
            cacheHelper = null;
        }
    };

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the row at playlist index permissionType as a ringtone, notification or alarm sound
     * once WRITE_EXTERNAL_STORAGE is granted. The code and index are stored first because the
     * grant may arrive later, through a rationale dialog and then onRequestPermissionsResult.
     * Callers check canWriteSettings before calling this; when it fails, requestWriteSettings runs
     * first and onActivityResult re-enters here.
     */
    private void saveWithPermission(int permissionRequestCode, int permissionType) {
        pendingRequestCode = permissionRequestCode;
        pendingPermissionType = permissionType;
        int writeExternalStorageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorageCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequestCode) {
                case REQUEST_RINGTONE_WRITE_PERMISSION:
                    saveToRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                    // RingtoneManager.TYPE_ALL is 7 (1 | 2 | 4) and TYPE_NOTIFICATION is 2, so the
                    // mask yields 2, the notification type itself; the alarm case gives 7 & 4 = 4.
                    // getRingtoneTypeName accepts exactly these values.
                    saveToRingtone(permissionType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_WRITE_PERMISSION:
                    saveToRingtone(permissionType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A save done at once has no callback to clear the pending values, so they are cleared
            // here.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        } else {
            // The rationale is true after an earlier denial, so the user is asked with an
            // explanation before the system dialog appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the same value as
                                        // permissionRequestCode here. Cancel or back clears both
                                        // pending values, so a stale request cannot be resumed
                                        // later by onActivityResult.
                                        ActivityCompat.requestPermissions(Audio476134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled.
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );

            } else {
                // The answer arrives in onRequestPermissionsResult with this code, which saves
                // using pendingPermissionType and then clears both pending values.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
    }

    /**
     * Asks the manager service to load Audio476134_playlist.json with maxAgeMillis as an extra:
     * 86400000 (one day) from onRestart and usually from onCreate, 0 from onCreate while track
     * info is being restored. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Request the playlist manager to get the playlist.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.LOAD", null, this, Audio476134_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476134_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Get the playlist name to display.
     */
    private String buildNowListeningText(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; title "T" with only
        // album "B" gives "T (B)"; title alone gives "T". A remote item then gets a space and its
        // uri appended. Without a title the uri alone is used, and with neither the text passed to
        // listening_to is empty.
        String playlistText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String info;
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            info += album;
                            if (haveYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                } else {
                    info = title;
                }
                // Remote items carry their uri in the text so a shared message points to the
                // stream or file itself.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                playlistText = info;
            } else {
                // A null or empty title skips all metadata and uses just the uri, so "(A, Y)"
                // never appears without a title in front.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playlistText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, playlistText);
    }

    /**
     * Fills the track info fields for a live stream, using the shoutcast metadata if there is any.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // Only the shared instance returned by ShoutcastInfo.empty() is skipped, since the
        // check compares references. The title becomes the item title, a blank line and the stream
        // title. Any non-zero status counts as online.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "T" and station name "S" give "T", two line separators, then
            // "S". An empty station name leaves just "T".
            trackInfoTitle = metadata.getStationName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStationName() : item.title;
            // Builds five lines (online status, current and total listeners, peak listeners,
            // maximum listeners and bitrate), each from a string resource formatted with the
            // metadata's integers. They are joined by line separators, with none after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.totalListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked rather than left from the previous track, so
        // onPrepareDialog hides those sections for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the HtmlFetchTask callbacks, with fetched metadata or ShoutcastInfo.empty() on
     * error. Task state is cleared at once, and the dialog swap is posted to handler so
     * removeDialog(3) and showDialog(2) run on the main thread. showDialog(2) calls
     * onPrepareDialog(2), which reads the fields fillShoutcastTrackInfo has just set.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, metadata);
                    // The scroll offset is reset so new info starts at the top instead of at the
                    // previous dialog's saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastInfoHtml. onPrepareDialog(3) then skips the network
     * fetch and shows the stream with empty metadata.
     */
    private boolean canFetchShoutcastInfo(String url) {
        return url != null && !url.equals(lastInfoHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * cache path for it. CacheSyncTask relies on this to drop kept flags whose files are gone.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands our playlist to the audio service, keeping the service's current track if it plays the same list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // When the service already holds a list that is not equal to our current playlist, the new
        // list is handed over only if matches reports it as the same list as the service's.
        // Otherwise the method returns without touching the service, so another activity's list
        // keeps playing. When the service has no list yet, newList is assigned directly.
        if (audioService != null && newList != null) {
            // The service's list is read once; every comparison below uses this snapshot.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // Find which track is the one to be made current.
                    int index = serviceList.getCurrentIndex();
                    // The service's current index is trusted only if newList holds the same item
                    // at that index. Otherwise the service's current item is looked up in newList
                    // by identity, then by uri, and -1 results when it is absent or nothing is
                    // current.
                    if (index == -1 || !AudioItem.isSame(newList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid for newList, such as -1, leaves newList's own
                    // current index unchanged rather than clearing it.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list, so the list reports
                // paused or playing just as the old one did before the hand-over.
                newList.playerState = audioService.getPlayerState();
            }
            // Reached when the service list is the same as ours, when it matches newList, or when
            // the service had no list. Each case replaces the service's list and resets its start
            // position to 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Callback received when an entry in the playlist is selected.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. Any other index goes to playTrack, which also returns
        // quietly when the adapter has no item there.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Each entry uses the playlist index as its item id and an action code as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads
        // back. An invalid index adds nothing, and a null item still gets the sound and share
        // entries under a generic header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {

                // Assign the title string of the track item as title of the context menu.
                menu.setHeaderTitle(item.title);

                // Add the track info menu action.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a device with telephony; the notification
            // and alarm entries depend only on their flags.
            if (ringtoneEnabled && isPhoneDevice()) {
                // Add the menu action for setting ringtone.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                // Add the menu action for setting notification sound.
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                // Add the menu action for setting alarm sound.
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Add the menu action for sharing the item.
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * For handling the click of context menu items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateItemContextMenu. -1 marks an item
        // that did not come from a playlist row, and the superclass handles it.
        int dbId = item.getItemId();
        if (dbId == -1) {
            // Not a playlist item.
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Groups 1 to 3 reuse the REQUEST_* constants, so one number picks the sound type, the
        // permission request code and the onRequestPermissionsResult branch. Groups 11 to 19
        // handle downloads, playback and progress for the row.
        switch (item.getGroupId()) {
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(dbId);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // Remember it in case the activity goes away and we need to continue.
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                if (ringtoneEnabled) {
                    // Writing a system sound needs the WRITE_SETTINGS grant first and storage
                    // permission second. If the first is missing, requestWriteSettings sends the
                    // user to system settings and onActivityResult later resumes with
                    // saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_RINGTONE_WRITE_PERMISSION, dbId);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_WRITE_PERMISSION, dbId);
                    }
                }
                break;
            case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, dbId);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_WRITE_PERMISSION, dbId);
                    }
                }
                break;
            case REQUEST_ALARM_WRITE_PERMISSION:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_ALARM_WRITE_PERMISSION, dbId);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_WRITE_PERMISSION, dbId);
                    }
                }
                break;
            // Share builds an ACTION_SEND text for the row. Without a playlist or item a toast
            // explains the problem and the method falls through to its final return true.
            case 4:
                // Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(dbId);
                        if (audioItem != null) {
                            String trackName = buildNowListeningText(audioItem);
                            if (trackName.length() == 0) {
                                // Use the app name.
                                trackName = AppResources.getLabel(this, brandResId);
                                trackName = getString(R.string.listening_to, trackName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play applies only to a downloadable, non-live item. A PLAY intent for
            // AudioService naming this track, the playlist id and the manager's action prefix is
            // wrapped in a PendingIntent and handed to the cache download as its autoplay intent.
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(dbId);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.source.isLive()) {
                        // Generate an intent id.
                        int intentId = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", dbId);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476134_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                        }
                        // Let the service load the saved playlist when it starts playing.
                        Intent playlistLoadIntent = Audio476134_PlaylistManager.createLoadIntent(this, "Audio476134_playlist.json");
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        // Request codes from IdGenerator keep these PendingIntents distinct: the
                        // system hands back an existing PendingIntent when both the request code
                        // and an equal intent match, so a fixed code could reuse an older play
                        // intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);

                        // With the cache service bound, the download starts directly. Otherwise a
                        // DOWNLOAD intent carrying the uri, the autoplay flag and the
                        // PendingIntent starts the cache service.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null. The item was eligible, so
                        // the selection is still reported as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download-only uses the same eligibility rule as group 11 but queues the uri without
            // any play intent. The bound service queues it directly; otherwise the service is
            // started with AUTOPLAY false.
            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(dbId);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one it falls through to the final
            // return true with nothing done.
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(dbId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row, the same as tapping it, including the analytics
            // calls.
            case 14:
            case 15:
                playTrack(dbId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause acts only when the row is the current track of a service list that matches
            // ours. The start position and auto-play flag are reset first, as at every other
            // hand-over in this class.
            case 16:
                // Pause.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        dbId == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        dbId == playlist.getCurrentIndex()) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // For the playing row the player also seeks to 0 and the cache progress is zeroed. For
            // any other row only the cache service's stored progress for that uri is zeroed.
            // Without a bound cache service a row that is not playing stays unchanged and the
            // adapter is not redrawn.
            case 18:
                // Reset progress.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            dbId == playlist.getCurrentIndex()) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(dbId), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(dbId), 0);
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            // Deletion goes to the bound cache service, or through a DELETE intent when it is not
            // bound, so the request is made either way.
            case 19:
                // Delete download.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(dbId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Groups not listed, including ids from other menus, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Groups handled above that did nothing still end here, so every known group reports the
        // selection consumed.
        return true;
    }

    /**
     * Request the WRITE_SETTINGS permission.
     */
    private void requestWriteSettings(int requestCode, int type) {
        // Cache the request code and type in case we change activities.
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        // OK opens the system ACTION_MANAGE_WRITE_SETTINGS screen with REQUEST_WRITE_SETTINGS.
        // Cancel, negative or back clears the pending values, so onActivityResult finds nothing to
        // resume.
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own toggle
                        // rather than the full list.
                        intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelled.
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Show a toast message.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the single cached Toast gets the new text
        // and is shown, replacing any message still on screen.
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
     * Check if the PlaylistManager service needs to be started again to expand the playlist.
     */
    @Override
    protected void onRestart() {
        // Only an expandable list is re-checked when the activity returns from stopped. EXPANDED
        // status re-runs the expansion, SAVED reloads the saved file with a one-day max age
        // (86400000 ms = 24 × 60 × 60 × 1000), and any other status leaves the current list.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio476134_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Expand the playlist (again).
     */
    private void expandPlaylist() {
        // Create the expander with the appropriate setting, and give it to the manager.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476134_PlaylistManager.class);
        // The expander gets the same key, expand mode, current shuffle and repeat modes and owner
        // as onCreate's direct build. The resource array ids travel as intent extras instead of
        // through withResources, and the built list is stored with setCurrentPlaylist before the
        // EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio476134/playlist_906522_714185_476134";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio476134_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476134_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476134_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476134_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476134_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476134_playlist.json");
        // Have the service save the updated playlist after expanding it.
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before
     * onCreateOptionsMenu has set refreshMenuItem, the request is kept in refreshActionPending and
     * replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops a pending show, so a later
     * menu creation does not expand it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Click handler for the pause/play/prev/next buttons.
     */
    @Override
    public void onClick(View view) {
        // Play hands our playlist to the service and plays its current index; pause and stop
        // forward to the service. Prev and next go through the service only while it plays our
        // list, and otherwise move our own index and redraw. Shuffle toggles, and repeat cycles
        // OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
        if (view != null) {
            Intent intent;
            int dbId = view.getId();

            if (dbId == R.id.play) {
                if (audioService != null) {
                    // setPlaylist runs unconditionally, so pressing play takes the service over
                    // even when another screen's list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A -1 from getCurrentIndex is passed on as is when no track is current; 0 is
                    // used only when there is no playlist at all.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (dbId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (dbId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (dbId == R.id.prev) {
                // Moving our own index while the service plays another list only changes the
                // highlighted row; nothing starts until play is pressed.
                if (isPlayingPlaylist()) {
                    // This will trigger the player to start playing a new track (relative to current one).
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If we're not controlling the player's playlist then we can move the index.
                    if (playlist != null) {
                        playlist.previous();
                        // The playlist index changed so we refresh the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (dbId == R.id.next) {
                if (isPlayingPlaylist()) {
                    // This will trigger the player to start playing a new track (relative to current one).
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If we're not controlling the player's playlist then we can move the index.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // The playlist index changed so we refresh the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (dbId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (dbId == R.id.indicator_repeat) {
                // The cycle is driven by the stored mode from getRepeatMode, so it continues from
                // the last saved choice even after the activity is recreated.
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
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches each dialog after its first creation, so content is set in
        // onPrepareDialog rather than here. removeDialog(3) drops the cached progress dialog so
        // each fetch gets a fresh one. Id 2 is the track info dialog and id 3 the progress dialog
        // shown during a fetch.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or back clears the flag, so onSaveInstanceState
                                // stops saving the scroll offset and a recreation does not treat
                                // the dialog as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // pending item, so a recreated activity does not restart the fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when shareActionVisible and removed otherwise. The
        // refresh item is kept only with needRefreshAction, and a show request made before the
        // menu existed is replayed now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // refreshMenuItem is set or cleared on every menu creation, so showRefreshAction and
        // hideRefreshAction always work on the current menu's item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items handled here set handled to true; the rest, plus the shuffle items marked
        // unhandled on purpose, also go to the superclass.
        int dbId = menuItem.getItemId();
        boolean handled = true;

        if (dbId == R.id.refresh) {
            // The list position is saved before re-expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (dbId == R.id.share) {
            String trackName = "";

            // Share text prefers the service's track title, skipping the no_track placeholder,
            // plus the uri of a remote current item. Without a track it uses our playlist's
            // current item, and with nothing at all the app label from brandResId.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackName = buildNowListeningText(playlist.getCurrentItem());
            }
            if (trackName.length() == 0) {
                // Use the app name.
                trackName = AppResources.getLabel(this, brandResId);
                trackName = getString(R.string.listening_to, trackName);
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);

        } else if (dbId == R.id.goto_current_track) {
            // This item only shows a toast; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (dbId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (dbId == R.id.shuffle_mode_on) {
            // Change the shuffle mode, then let the superclass handle the item as well.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (dbId == R.id.shuffle_mode_off) {
            // Change the shuffle mode, then let the superclass handle the item as well.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (dbId == R.id.repeat_mode_off) {
            // Change the repeat mode the same as when the repeat indicator is clicked.
            if (playlist != null) {
                // A null playlist leaves the item to the superclass instead of changing the repeat
                // mode.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (dbId == R.id.repeat_mode_single) {
            // Change the repeat mode the same as when the repeat indicator is clicked.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (dbId == R.id.repeat_mode_all) {
            // Change the repeat mode the same as when the repeat indicator is clicked.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // handled short-circuits, so the superclass sees only the items not fully handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch that will
        // later fill them.
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // heading.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section (heading, divider line and text) is shown only when its text is
                // non-empty and otherwise set to GONE, so no empty heading takes space. The same
                // pattern repeats for album, year, stream metadata and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the info dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingInfoItem: live streams
            // through HtmlFetchTask, bundled assets through AssetMetadataTask, other uris through
            // RemoteMetadataTask. Activity also prepares restored managed dialogs, so a saved
            // pendingInfoItem resumes its fetch after recreation.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A null url, or one equal to lastInfoHtml, skips the network fetch and shows
                    // empty metadata directly.
                    if (canFetchShoutcastInfo(item.uri)) {
                        pendingInfoItem = item;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResponseCallback() {
                            @Override
                            public void onResponseReady(ShoutcastInfo metadata) {
                                showShoutcastInfo(item, metadata);
                            }

                            @Override
                            public void onResponseError(int errorCode) {
                                // A fetch error is shown like a stream without metadata: only the
                                // title and description appear.
                                showShoutcastInfo(item, ShoutcastInfo.empty());
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = item;
                // onIOException goes through onMetadataReceived with all nulls, so a failed read
                // shows the item's own title and description with the artist, album and year
                // sections hidden.
                MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback() {
                    @Override
                    public void onIOException(IOException e) {
                        onMetadataReceived(null, null, null, null, null);
                    }

                    @Override
                    public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // A non-empty embedded title wins over the playlist title; the
                                    // description always comes from the playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Local items are read from the app's assets; a file descriptor for the asset is
                // handed to the task.
                if (item.isLocal()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still ends in the info dialog, which
                        // shows the title and description through fillShoutcastTrackInfo with null
                        // metadata.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither live nor local has its uri read remotely; the same
                // listener fills the dialog.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Local broadcasts from AudioService drive the control bar. Registered in onStart and
     * unregistered in onStop, so no updates arrive while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore if the audio service is not playing our playlist.
            String action = intent.getAction();
            // Every broadcast, errors included, is dropped unless the service plays a list that
            // matches ours, so another screen's playback does not touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change re-runs the cache reconciliation, which also marks the current
                // row as playing, streaming or paused.
                startCacheSync();
                String stateString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact PlayerState name; a null or
                // unknown string throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and a pause button, stops blinking and zeroes
                    // the bar and time before the position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already reads no_track, in which
                        // case that text is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitleText(title);
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        // We don't care about the other states.
                        break;
                }
                // The adapter is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                // Position moved.
                if (seekBar != null) {
                    // The broadcast position moves the bar and time text directly, with 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty text is blanked while the
                // player is stopped, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        // cancel(true) sets isCancelled, which the loop checks before each item and onPostExecute
        // checks before redrawing, so the old run ends early and never refreshes the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Reconciles, on a background thread, each playlist item's cache entry in AudioCacheService
     * with the files on disk and with the player's state. It returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // The activity fields are copied into locals once, so a playlist swap on the main
            // thread during the run does not mix two lists.
            Playlist playlist = Audio476134.this.playlist;
            AudioService audioService = Audio476134.this.audioService;
            // Synchronizes the cache states with the playlist items.
            String uri;
            CacheItem cacheItem;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per run. With keep-cached off, every kept or
                // downloaded entry counts as missing below.
                boolean cacheEnabled = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // isCurrentPlaylist decides whether the service's current item may mark a row
                    // as playing, streaming or paused.
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() instead of the service's current item, and isCurrent
                    // is also masked by isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int items = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // A kept entry stays kept only when caching is enabled and its
                                // file still exists; otherwise it is unkept.
                                if (cacheItem.kept) {
                                    boolean existing = cacheEnabled && cachedFileExists(cacheItem.path);
                                    if (!existing) {
                                        audioCacheService.setKept(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download not yet kept becomes kept when its file
                                    // exists, or falls back to NONE when the file is gone or
                                    // caching is off.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existing = cacheEnabled && cachedFileExists(cacheItem.path);
                                        if (existing) {
                                            audioCacheService.setKept(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-enqueued only with auto-download on, and
                                // only for downloadable, non-live tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING but no longer the
                                    // current track of the playing list is set to STOPPED.
                                    // Example: after the player moves from row 2 to row 3, row 2
                                    // becomes STOPPED here and row 3 is marked below.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state comes from the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // state as it is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the kept and downloaded states are reconciled;
                    // play states are left untouched.
                    int items = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    boolean existing = cacheEnabled && cachedFileExists(cacheItem.path);
                                    if (!existing) {
                                        audioCacheService.setKept(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existing = cacheEnabled && cachedFileExists(cacheItem.path);
                                        if (existing) {
                                            audioCacheService.setKept(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. The list is redrawn only for an uncancelled run that
            // changed something.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces ours, a missing saved
     * list starts an expansion, and an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before our playlist is replaced. It is false without a
                // service, or when the service holds a list that does not match ours. Because &&
                // binds tighter than ||, a service with no list counts as same.
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    sameList = false;
                }
                // The modes are read first and reapplied below, so the loaded list keeps the
                // user's shuffle and repeat choice rather than the one stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist activityList = Audio476134_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;
                    // Keep using our own modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so refreshList sees
                    // the service's current track on the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded list is written back through savePlaylist, which also sets it as
                    // the manager's current playlist.
                    savePlaylist();
                    // When the service was on our list or had none, it is switched to the new
                    // object so both keep sharing one list.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so the list is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    sameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist activityList = Audio476134_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;
                    // Keep using our own modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is over, so the refresh action is hidden whether or not a list was
                // returned.
                hideRefreshAction();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // needs action; load and save errors leave the current list as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity-scoped
     * file that getPreferences uses for list position and player state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode from preferences; without preferences it returns the playlist's repeat mode,
     * else the player's mode, else the default mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            // A missing key yields DEFAULT_REPEAT_MODE. valueOf either returns a constant or
            // throws, so the fallbacks below run only when getPreferences2 returns null.
            String value = preferences.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE);
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the playlist mode from preferences; without preferences it returns the playlist's shuffle mode,
     * else the player's mode, else the default mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode playlistMode = null;

        if (preferences != null) {
            // As with the repeat mode, a missing key gives the SEQUENTIAL default and the
            // fallbacks run only without a preferences object.
            String value = preferences.getString("PLAYLIST_MODE", DEFAULT_PLAYLIST_MODE);
            playlistMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the index of the first visible item and the player state to persistent storage.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists, which is set in onCreate.
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION (no row fully visible, or an
            // empty list) is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences uses a file private to this activity class, not the named file from
            // getPreferences2; refreshList reads listIndex back from it.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and current index are stored only with a playlist;
                        // an index of -1 is stored when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause or
                    // the expansion that follows.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show a confirmation dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons share callback, which must therefore switch on which: BUTTON_POSITIVE for
        // OK and BUTTON_NEGATIVE for Cancel. Back or a touch outside goes to cancelCallback
        // instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    private boolean isPlayingPlaylist() {
        // This is true only with a bound service, a loaded playlist, and matches reporting the
        // two as the same list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned. From
     * 23 on the user must enable it, and Settings.System.canWrite reports whether that has been
     * done.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out the ringtone
     * entry and the ringtone save.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pause replaces play only when the caller reports playing and the service plays our list; in
     * every other case play is visible. Both buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean p = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (p) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (p) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted secondaryColor. SHUFFLE keeps whatever drawable is
     * set and tints it primaryColor, so the tint alone marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor, so icon and tint together tell the three
     * modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to our list and to the service's list, shuffling when turning shuffle on,
     * then updates the indicator, stores the mode name under PLAYLIST_MODE and shows a non-empty
     * message. The mode is saved even without any playlist, so getPlaylistMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE){
                // Shuffle playlist.
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when isSameAs says it differs
                // from ours, so a list shared with the service is not shuffled twice.
                if (playlist == null || !serviceList.isSameAs(playlist)) {
                    // Shuffle service playlist.
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle setting to the preference so it is remembered even if we don't have a loaded playlist.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then our list, so both agree. As with shuffle, the mode is stored
     * under REPEAT_MODE even when no list is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save repeat setting to the preference so it is remembered even if we don't have a loaded playlist.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * primaryColor comes from toolbarColor unless it is -1, in which case it is read from the
     * toolbar theme if one resolves. secondaryColor is a contrast of primary under that theme, or
     * primary itself without one. Opaque white is also the int -1, so a white toolbarColor takes
     * the theme path as well.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor != -1) {
            primaryColor = toolbarColor;
        } else {
            int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                android.content.res.Resources.Theme toolbarContext = ThemeUtils.themeFor(this, themeRes);
                primaryColor = ThemeUtils.readColor(toolbarContext);
            }
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            android.content.res.Resources.Theme toolbarContext = ThemeUtils.themeFor(this, themeRes);
            secondaryColor = ThemeUtils.contrastColor(toolbarContext, primaryColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // A swatch of -1 leaves the controls background alone; otherwise it becomes toolbarColor
        // and the controls background. The icon tint follows titleColor, not the swatch, through
        // applyThemeColors.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Maps 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM) to labels for messages. The
     * masked values passed by saveWithPermission are exactly these; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and, for the ringtone type, a telephony device. Each failure shows a toast and
     * returns. Only a full pass starts SetRingtoneService with the item, the playlist folder and
     * the type, whose results arrive as RINGTONE_SET or ERROR broadcasts.
     */
    private void saveToRingtone(int position, int type) {
        final String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    String ringtoneType;

                    // Live streams cannot be set as ringtones.
                    if (item.source.isLive()) {
                        ringtoneType = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the call ringtone is refused there.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String ringtoneType = getRingtoneTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores the dialog and refresh state, then picks how the playlist
        // is obtained. Binding and receivers wait for onStart, so nothing here depends on the
        // services.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476134_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) lets the inflated
        // root keep the id its own layout declares, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its contents, which lets the RecyclerView skip
        // relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share fallback uses it.
        if (brandResId == -1) {
            brandResId = AppResources.resolveDefault(this);
        }
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys. A saved pendingInfoItem
        // means a fetch was running, which also makes loadPlaylist below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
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
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start; a recreated activity keeps -1, so
            // rotation never restarts playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only start the first track if we're not restarting after a config change and we are not from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When no manager task is loading for this screen, a new request is made or the list is
        // built directly. Otherwise the running task's broadcast will deliver it.
        if (!Audio476134_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476134_track_types, R.array.Audio476134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86400000 ms) normally, 0 while the info dialog or its fetch is being
                // restored.
                loadPlaylist(!gettingTrackInfo && !showingTrackInfo ?
                        86400000L : 0L);
            } else {
                // Create and use the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476134/playlist_906522_714185_476134";
                expander = expander.withResources(this, R.array.Audio476134_track_files, R.array.Audio476134_track_titles,
                        R.array.Audio476134_track_descriptions, R.array.Audio476134_track_types);
                expander.mode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flags come from the saved state, except on
            // a fresh start, where they are recomputed from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(this, R.array.Audio476134_track_types, R.array.Audio476134_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the service is expanding show the refresh action.
            if (Audio476134_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read the toolbar theme; onToolbarSwatchReady later repeats
        // this with the actual title color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // The player service is bound with BIND_AUTO_CREATE, so it is created if needed. The
        // receivers are registered once and only recreated after onStop has cleared them.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service to get a handle of it.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart, or playTrack, does not bind again while
            // this connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound whenever it is not bound; its connection callback starts
        // the first cache sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register the audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the set ringtone broadcast receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register the playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before either connection arrives, so the controls first show the idle state;
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Looks the seek bar up again each call, because onStop drops it. Without a service playing
     * our list, the controls reset to idle. Otherwise the bar's max, position and time texts come
     * from the service, the one-second updater starts if playing, and a new seek listener is set.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is used only when no title is shown yet or it is the no_track
                // placeholder, so a status or error text already shown is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTrackTitle());
                }
                String text = "0:00";
                int position = audioService.getPosition();

                // A position or duration of -1 shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(text);
                text = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                }
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // This replaces any previous listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays our list. The time
                    // text follows the drag whenever a service is bound.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Used on stop; unlike refreshPlayerUi it leaves the bar's max and enabled state alone.
     */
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
     * setCurrentPlaylist runs before the SAVE intent is sent, so the list is in place when the
     * manager handles it. The reply is PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist() {
        // Request the playlist manager to save the playlist.
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.SAVE", null, this, Audio476134_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476134_playlist.json");
        Audio476134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * These setters look their view up on first use and cache it. onStop clears trackTitleView and
     * seekBar so that they are looked up again after a restart.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    /**
     * statusText is stored even when the view is missing, so it can still be saved and compared
     * later.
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

    /**
     * Creates the adapter on first use or swaps the list into the existing one, scrolls to the
     * saved listIndex and, with a bound service, applies any pending auto-play. The rules match
     * onServiceConnected, so whichever of list arrival and service binding happens last starts
     * playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476134));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore last position in the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The saved row is restored only here; a missing key scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the list and the service, so nothing happens here before the
        // service is connected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||: play when the service is stopped, or when it is
                    // paused on a different list. Both auto-play flags are cleared whenever a
                    // service is bound, whether or not a track started.
                    if (!audioService.isActive() || audioService.isPaused() && !isSame) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (!audioService.isActive() || audioService.isPaused() && !isSame) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

    }


    /**
     * Sets our current index, then reads the row through the adapter and gives up if there is
     * none. With a service it hands over our list and sends PLAY for the index. If the connection
     * was lost, the same intent is used to bind again; otherwise the controls refresh at once.
     * Without a service nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The item comes from the adapter, not directly from the list, so a row the adapter
            // cannot supply stops playback before the service is touched.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitleText looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts once the time view has been found, and forces it visible so a stop during the
     * hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the dialog is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Runs before each menu display and checks the sub-menu entry for the current stored
        // modes, so the menu follows changes made with the on-screen indicators.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int checkedItemId;

                // Check the current item in the shuffle mode sub-menu.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleModeMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId;

                // Check the current item in the repeat mode sub-menu.
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    // OFF, and any value not listed, checks the off entry.
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // List position and player state are saved on every pause, so refreshList can restore them
        // after a restart or an expansion.
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPermissionType carries the playlist index chosen in the context menu, and the
        // same masked types as in saveWithPermission are used. A denied or cancelled request does
        // nothing, and the pending values are cleared on every path.
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingPermissionType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_WRITE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingPermissionType, RingtoneManager.TYPE_ALL & RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * When we return from setting the write settings permission see if it was granted or not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the system write-settings screen: if the grant is now present and a request is
        // pending, the save continues with the storage permission step; if not, the pending
        // request is dropped.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continue save with file permission request.
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        saveWithPermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds both services and unregisters the receivers, so no callbacks reach a
        // stopped activity.
        super.onStop();
        // Skipping the save while the manager is busy keeps this write from competing with its own
        // save or expansion of the same file.
        if (playlistExpandable && !Audio476134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop any cache synchronize task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers.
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
        // The cached views are dropped and found again by their setters after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped, so no callback
        // acts on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass step the content ad is loaded again into the same layout used in
        // onCreate.
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the stub, recycler and ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
