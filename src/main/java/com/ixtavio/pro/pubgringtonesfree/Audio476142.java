/*
 * Shows one playlist as a scrolling track list with a mini player bar, and lets the user play
 * tracks through a bound playback service, set a track as ringtone, notification or alarm sound,
 * share it, and view its metadata. In onCreate the playlist is either built straight from resource
 * arrays or requested from a playlist manager service, whose replies arrive as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the playback and cache services and registers
 * the receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers. Playback changes come back through AudioServiceReceiver broadcasts and a
 * once-a-second progress runnable, which update the seek bar, time labels and title. The fields
 * playlist, audioService and audioCacheService are shared by all these paths and any of them may
 * be null, so almost every step checks them first.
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

public class Audio476142 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist behind the list. It can be replaced by the playback service's own instance when
     * the two match, or by the playlist manager's result when a load or expand finishes, so never
     * hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * showRefreshProgress records the request in refreshPending instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when a refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is true for playlists that
     * must be expanded by the manager service.
     */
    private boolean needRefresh;
    /**
     * Holds -1 when no sound request is pending. Otherwise it holds the sound flag (1 ringtone, 2
     * notification, 3 alarm), which is also used as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service has to load or
     * expand, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Track index waiting for a permission round trip. It is kept together with
     * permissionRequestCode and both are reset to -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed, at most once,
     * either when the service connects or when refreshList runs with a bound service.
     */
    private boolean autoPlayPending;
    /**
     * Set while the track info dialog (id 2) is showing. It is saved across recreation and cleared
     * when that dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text the track info dialog shows. onPrepareDialog hides any
     * section whose text is null or empty, and all of them survive recreation through the saved
     * state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching, or null when no fetch is
     * pending. It is parcelled into the saved state so a recreated activity can restart the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live item's URI in isNewHtml to decide whether a fresh HTML fetch is
     * needed. It is volatile because task callbacks may read it off the main thread.
     */
    volatile String lastHtml;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh create, or
     * -1. It takes precedence over autoPlayPending and is reset after its first use.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds it once and onStop unbinds only
     * what was bound.
     */
    private boolean cacheServiceBound;
    private CacheHelper cacheHolder;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Fallback icon colors used until applyTheme replaces them with theme-derived values.
     */
    private int iconColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindPending turns true as
     * soon as bindService is called. Together they stop onStart and playTrackAt from binding a
     * second time, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;
    /**
     * Last text put in the title view. It is kept even when the view is missing, so it can be
     * saved and restored, and it is compared against R.string.no_track to tell an idle title from
     * a real one.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * All-ones means "not resolved yet". onCreate replaces it through AppResources.resolveDefault,
     * and it is later passed to AppResources.getLabel for the fallback share text.
     */
    int defaultColor = 0xffffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copies the service position into the seek bar and current-time label, and reposts itself
     * every 1000 ms only while the service is playing. A pause or stop therefore ends the loop,
     * and updateControls restarts it. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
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
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Raised when a configuration change retains this instance and lowered again in onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected will act on. shareAsActionEnabled puts share on the action bar instead
     * of removing it from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsActionEnabled = true;
    private int toolbarColor;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * On connect, takes the cache service from the binder, points it at its working cache file,
     * merges this activity's saved cache file into it, and then starts a cache sync so the list
     * shows current download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio476142_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible. It runs while
     * playback is paused, and stopTitleBlink ends it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * When the playback service connects, the controls are refreshed, the service and the activity
     * agree on one playlist, and any pending auto play is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // If the service was already paused on this playlist, the time label starts blinking
            // at once so the paused state shows without waiting for a broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                switch (playerState) {
                    case Paused:
                        startBlinking();
                        break;
                    default:
                        break;
                }
            }

            if (playlist != null && audioService != null) {
                // Reconciles the two playlists. An empty service is handed this playlist without
                // auto play. If the service already holds a matching playlist, its instance is
                // adopted so the current index and player state are shared, and the adapter is
                // pointed at it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play may only start when the service is idle, or is paused on some other
                // playlist. Example: the service is paused on a different activity's list, so the
                // value is true. The service is playing this list, so it is false.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over the default start at index 0. Both
                // requests are cleared whether or not playback started, so auto play is tried once
                // per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons come from the stored preferences, not from the service, so they match what
            // the menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Created on the main thread with the activity, and used to post dialog changes from metadata
     * callbacks back onto that thread.
     */
    final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Builds "title (artist, album, year)", leaving out the empty parts, and appends the URI for
     * remote items. The result is formatted into R.string.listening_to.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String displayName = audioItem.title;
            if (displayName != null && displayName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
                // With only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    displayName += " (";
                    if (hasArtist) {
                        displayName += artist;
                        if (hasAlbum) {
                            displayName += ", " + album;
                            if (hasYear) {
                                displayName += ", " + year;
                            }
                        } else if (hasYear) {
                            displayName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        displayName += album;
                        if (hasYear) {
                            displayName += ", " + year;
                        }
                    } else if (hasYear) {
                        displayName += year;
                    }
                    displayName += ")";
                }
                if (audioItem.isRemote()) {
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += audioItem.uri;
                }
                listeningTo = displayName;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save the result to Audio476142_playlist.json. The new playlist comes back through a
     * PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio476142_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistKey = "Audio476142/playlist_476142";
        playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
        // The expander carries the stored shuffle and repeat modes and this class as owner, so the
        // rebuilt playlist keeps the user's settings.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.owner = getClass().getName();
        // The expander is passed through a static setter on the manager rather than inside the
        // intent. The intent only carries resource ids and flags.
        Audio476142_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476142_track_files);
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476142_track_titles);
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476142_track_descriptions);
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476142_track_types);
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476142_playlist.json");
        playlistIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status,
        // arrives.
        showRefreshProgress();
    }

    /**
     * Moves the playlist cursor to index and, when both the adapter item and the service exist,
     * hands the service this playlist and starts its play action on that index. Without a service
     * only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the trackTitleView == null test in updateControls
            // true, so the next refresh takes the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // Flag value 1 is Context.BIND_AUTO_CREATE, the same flag onStart uses. The
                // connection callback then refreshes the controls.
                bindService(intent, playbackConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, limited by the given maximum age
     * in milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.action.LOAD", null,
                this,
                Audio476142_PlaylistManager.class);
        loadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476142_playlist.json");
        loadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Records the pending request and asks whether to open the system write-settings screen. Its
     * result returns to onActivityResult with request code 50, which resumes the request through
     * setSoundWithPermission. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The screen is opened for this app's own package, so the user
                                // only grants access to this app.
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener handles a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created once with empty
     * text and then given each new message.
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
     * Publishes the current playlist through the manager's static setter, then asks the manager
     * service to write it to Audio476142_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.action.SAVE", null,
                this,
                Audio476142_PlaylistManager.class);
        saveIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476142_playlist.json");
        Audio476142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a new playlist to the service while keeping its place. A service with no playlist
     * simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers assign the new playlist to the field before calling, so when the service
                // already holds that same instance the index step is skipped and only the player
                // state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service busy with a playlist that does not match the new one is left alone
                    // entirely, for example one playing another screen's list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new playlist has the same item there.
                    // Otherwise the service's current item is looked up, by item first and then by
                    // URI. Example: the service is on index 3, but a track was inserted before it,
                    // so indexOf finds it at 4 and 4 is used.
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
                    // If no position could be found (-1), the new playlist's own current index is
                    // left as it is.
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
     * False while the cache service is unbound or the path is null or empty. Otherwise the cache
     * service maps the path to a file, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a voice-capable device, the same test setTrackSound
            // applies.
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

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476142_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad goes into the same contentAdLayout container that onCreate fills.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, decides on auto play, and then
     * either builds the playlist directly or leaves it to the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476142_activity_title);
        // Inflates the music controls into the stub. Using View.NO_ID lets the inflated root keep
        // the id set in its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, because that is where they live.
        // Each one is null-checked, since a layout may leave some out.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolves the default color only once per instance, leaving it unchanged if it was
        // already set.
        if (defaultColor == 0xffffffff) {
            defaultColor = AppResources.resolveDefault(this);
        }
        boolean haveTrackInfo = false;
        // Restores the track info dialog state and the refresh flags. A pending metadata item also
        // counts as track info, which shortens the playlist load's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                haveTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh create, so recreation after rotation
            // does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the playback notification does not auto play, because the user is
        // returning to something already playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Audio476142_PlaylistManager.isLoading(this)) {
            // Asks the resources whether this is a playlist the manager must expand. If it is, the
            // saved file is loaded with a maximum age of 86400000 ms (24 hours), or 0 when track
            // info state is being restored. Otherwise the playlist is built here and shown at
            // once.
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476142_track_types, R.array.Audio476142_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                requestPlaylistLoad(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistKey = "Audio476142/playlist_476142";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio476142_track_files, R.array.Audio476142_track_titles,
                        R.array.Audio476142_track_descriptions, R.array.Audio476142_track_types);
                resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after recreation. A fresh create still
            // works out from the resources whether the refresh action is needed, and an expand in
            // progress gets its animation back.
            if (savedInstanceState == null) {
                needRefresh = Playlist.fromResources(this, R.array.Audio476142_track_types, R.array.Audio476142_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio476142_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyTheme to read the icon color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Caches the time view on first lookup and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml. It does not update lastHtml
     * itself.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = false;
        if (newHtml != null && !newHtml.equals(lastHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Called with the result of a metadata fetch. It clears the fetch state at once, then on the
     * main thread closes the progress dialog (id 3), fills the dialog fields and shows the track
     * info dialog (id 2).
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastStatus;
                    removeDialog(3);
                    // The empty instance is matched by reference. In that case the dialog shows
                    // only the title and the description.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The station name goes under the title after a blank line. The status
                        // lines give online or offline, current and total listeners, peak, maximum
                        // and bitrate, each on its own line.
                        if (shoutcastInfo.getStationName().length() > 0) {
                            trackInfoTitle = trackItem.title + separator + separator + shoutcastInfo.getStationName();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        shoutcastStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastStatus = "";
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are blanked so those sections stay hidden for this
                    // kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The SEQUENTIAL state and unknown states show the shuffle icon in the tint color. SHUFFLE
     * keeps the current drawable and shows it in the full icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is a different object, so a shared
            // instance is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK shows the repeat-one icon in
     * the full color, and ALL_TRACKS shows the plain icon in the full color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode directly, while the activity's playlist field is also updated. The
     * mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE. The shuffle and repeat modes are stored in this file under the
        // keys PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
    }

    /**
     * Reads the stored mode name and defaults to OFF. valueOf throws if the stored name is not a
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The cases match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4), the values setTrackSound receives. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that the device has telephony when the
     * type is the ringtone. Only then is the job handed to SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setTrackSound(final int trackIndex, int soundFlag) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        // soundFlag holds a RingtoneManager type here, so 1 is TYPE_RINGTONE.
                        // Notification and alarm sounds are allowed without telephony.
                        if (hasTelephony() || soundFlag != 1) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", soundFlag);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundFlag)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundFlag)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a sound flag (1 ringtone, 2 notification, 3 alarm) and the track index. When storage
     * permission is missing, the flag becomes the permission request code, so
     * onRequestPermissionsResult's cases 1 to 3 map back to the sound type. When the permission is
     * granted, the flag is mapped straight to a RingtoneManager type.
     */
    private void setSoundWithPermission(final int soundFlag, final int trackIndex) {
        permissionRequestCode = soundFlag;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation is shown first. Confirming requests the
            // permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio476142.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundFlag);
            }
        } else {
            switch (soundFlag) {
                case 1:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending state is cleared only on the direct path. The permission paths clear it in
            // their callbacks.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as capable. Otherwise the device needs a phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind from playTrackAt is still pending. Player type 0 is sent as the
        // intent extra.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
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
            // Each receiver is created and registered only while its field is null, and onStop
            // sets the field back to null after unregistering.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with any state the service already had before the new
        // broadcasts arrive.
        updateControls();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service holds this playlist, so passing false always shows play.
     */
    private void updatePlayButtons(final boolean animated) {
        boolean playingPlaylist = false;
        if (animated) {
            playingPlaylist = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whatever its player state, so a
     * paused or stopped service also counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The icon color comes from the argument, or from the toolbar theme when the argument is -1.
     * The tint is the theme's contrast color for that icon color and is used for the shuffle and
     * repeat indicators. The other controls and time labels use the icon color itself.
     */
    private void applyTheme(final int color) {
        if (color == -1) {
            int attr = R.attr.toolbar_theme;
            int resId = ThemeUtils.resolveThemeResId(this, attr);
            if (resId != 0) {
                iconColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, resId));
            }
        }
        else {
            iconColor = color;
        }
        iconTintColor = iconColor;
        int attr = R.attr.toolbar_theme;
        int resId = ThemeUtils.resolveThemeResId(this, attr);
        if (resId != 0) {
            iconTintColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, resId), iconColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Records the text before the view lookup, so the title survives in the saved state even while
     * the view is absent.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With a menu item, the animation starts at once and the pending flag is cleared. Without one,
     * the request waits in refreshPending for onCreateOptionsMenu.
     */
    void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu creation does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the player bar from the service. If the service holds this playlist, the seek bar
     * range, position, times and title follow its track and the progress loop starts while
     * playing. Otherwise every control is reset to the idle "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view was
                    // cached, no title was recorded, or the title is the "no track" text, so an
                    // error or now-playing text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    position = audioService.getDuration();
                    String totalTime;
                    if (position != -1) {
                        totalTime = TimeFormatter.format(position);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only while it
                // still holds this playlist, but the time label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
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
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the seek bar is disabled, the times are reset, the title shows "no
            // track", any blinking stops, and the list is redrawn so no row stays marked as
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. It then stops the timer and forces the
     * label visible, so it is not left hidden mid-blink.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(toolbarColor);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or from 0 when there is no
                    // playlist.
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast at each step.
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
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before API 23 (M) no write-settings grant exists, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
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

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none), and the playlist's player state and
     * current index, in this activity's private preferences. refreshList scrolls back to the
     * stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus state = Audio476142_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the dialog clears the flag so it is not shown
                                        // again after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates a new one and onPrepareDialog starts a
                        // new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean itemConsumed = true;
        if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemConsumed = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemConsumed = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemConsumed = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemConsumed = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemConsumed = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId != R.id.share) {
            itemConsumed = false;
        } else {
            String result = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    result = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // For a remote current item, the URI is appended after the listening text. If
                // there is no usable title, the URI alone is used.
                if (currentItem != null && currentItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                result = buildListeningText(playlist.getCurrentItem());
            }
            String text;
            if (result.length() == 0) {
                text = getString(R.string.listening_to, AppResources.getLabel(this, defaultColor));
            } else {
                text = result;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        if (!itemConsumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMode = null;
        MenuItem repeatMode = null;
        MenuItem subMenuParent = menu.findItem(R.id.shuffle_mode);
        if (subMenuParent != null) {
            SubMenu subMenu = subMenuParent.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                int shuffleItemId = newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMode = subMenu.findItem(shuffleItemId);
            }
        }
        if (shuffleMode != null) {
            shuffleMode.setChecked(true);
        }
        subMenuParent = menu.findItem(R.id.repeat_mode);
        if (subMenuParent != null) {
            SubMenu subMenu = subMenuParent.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (newRepeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMode = subMenu.findItem(repeatItemId);
            }
        }
        if (repeatMode != null) {
            repeatMode.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a base-class overload that takes the inflater and a flag, rather than the
        // single-argument method.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it the user is sent to the
                    // system screen, and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            String text = shareText;
                            // Falls back to the app label when the built text is empty.
                            if (shareText.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getLabel(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Recording the item and then showing dialog 3 makes onPrepareDialog start
                        // the metadata fetch for it.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Downloads the track and plays it when done. A PendingIntent to the playback
                    // service carries the index, player type 0, playlist owner, manager prefix,
                    // title, and another PendingIntent that reloads the saved playlist. Fresh
                    // request codes from IdGenerator keep each PendingIntent distinct from earlier
                    // ones.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                        }
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476142_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio476142_PlaylistManager.createLoadIntent(this, "Audio476142_playlist.json");
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // If the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent starts it with the same URI and auto-play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is playable. They do not check that the chosen track is the one playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Rewinds to the start. When the service holds this playlist and the track is
                    // playable, it seeks to 0 and resets the cached progress. Otherwise only the
                    // cached progress is reset, if the cache service is bound. The list is redrawn
                    // only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The cached file is deleted directly when the cache service is bound,
                            // and through a DELETE intent otherwise.
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio476142_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // The views are looked up again later, since the activity may come back with a new view
        // hierarchy.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the "no title" string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Otherwise the saved offset could not be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                // Live items fetch HTML only when the URI differs from lastHtml. Otherwise the
                // dialog opens at once with empty Shoutcast data.
                if (trackItem.source.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        Audio476142$16 listener = new Audio476142$16(this, trackItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                        this.metadataTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                gettingTrackItem = trackItem;
                Audio476142$17 listener = new Audio476142$17(this, trackItem);
                // Local items are opened from the assets, under the playlist folder when one is
                // set. Example: folder "sounds" and URI "a.mp3" give "sounds/a.mp3". Other items
                // use the remote metadata task.
                if (trackItem.isLocal()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    metadataTask = assetMetadataTask;
                    try {
                        String mediaPath = trackItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            mediaPath = assetFolder + "/" + mediaPath;
                        }
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
                    }
                    catch (IOException ie) {
                        ie.printStackTrace();
                        metadataTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio476142$18(this, trackItem));
                        }
                    }
                    return;
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                metadataTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{trackItem.uri});
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = "";
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so it needs this reference before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs in the background and brings the cache service's per-track states in line with the
     * keep-cached setting, the files on disk and the current playback. It returns whether anything
     * changed so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio476142 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and service are read into locals once, so a later change to the fields
            // does not switch them mid-loop.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dataChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean currentItemIsPlaylistItem = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in, and
                    // current is only used together with currentItemIsPlaylistItem, so no track
                    // counts as current.
                    AudioItem currentItem = currentItemIsPlaylistItem ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every pass, so a newer sync started by
                    // startCacheSync ends this one early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept item loses the flag when keep-cached is off or its file
                                // is gone. A downloaded item becomes kept when keep-cached is on
                                // and its file exists, and is otherwise reset to NONE.
                                if (cacheItem.kept) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setKept(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setKept(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState audioItemState = cacheItem.state;
                                // With auto download on, QUEUED items are queued again if they are
                                // downloadable and not live. Items marked PLAYING or STREAMING
                                // that are no longer current become STOPPED.
                                if (autoDownload && audioItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((audioItemState == CacheItem.CacheState.PLAYING || audioItemState == CacheItem.CacheState.STREAMING) && (!currentItemIsPlaylistItem || !current)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. A stopped service leaves the
                            // mark unchanged.
                            if (currentItemIsPlaylistItem && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the kept and downloaded states are reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setKept(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setKept(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object p1) {
            boolean dataChanged = ((Boolean)p1).booleanValue();
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so events from another
     * playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            AudioService.PlayerState state;
            int position;
            String text;
            if (isPlaylistPlaying()) {
                if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                    // A state change restarts the cache sync so the row badges follow the new
                    // state. valueOf needs a valid state name in the extra.
                    startCacheSync();
                    String stateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                    intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlayerState.valueOf(stateName);
                    // Preparing takes the service title and resets the time. Stopped resets the
                    // bar and clears a real title. Playing refreshes everything. Paused shows play
                    // and blinks the time label.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            stopTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the playing row's marking
                    // follows it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                }
                else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                    String trackText;
                    // Empty text shows "no track". A non-empty text is blanked when the service is
                    // stopped and the title is not already "no track".
                    if (text != null && text.length() != 0) {
                        trackText = text;
                        if (audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        trackText = "";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
                }
                else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a missing message leaves the title
                    // as it was.
                    text = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the activity's
     * playlist and is passed to the service, a missing saved playlist starts an expand, and an
     * expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean needResetService;
            String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service is reset only if it
                // has no playlist or holds one matching the old playlist.
                needResetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476142_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the stored shuffle and repeat modes rather than the
                    // ones saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away. The expanded branch leaves
                    // saving to the manager, since expandPlaylist asks for a save after expanding.
                    savePlaylist();
                    if (needResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If the service is paused on this playlist, the time label starts blinking to
                    // show it.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        switch (playerState) {
                            case Paused:
                                startBlinking();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needResetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476142_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs a known status name. Only an expand error stops the refresh
                    // animation, and load and save errors leave the screen as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the row saved by savePlaybackState
     * and runs any pending auto play.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476142));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // The same rule as the service connection: play only when the service is idle, or
                // paused on another playlist. An explicit track index is used before the default
                // index 0.
                if (!audioService.isActive() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so the method returns here. autoPlayPending is cleared
                // below only after an auto-play attempt, and stays set when the playlist or the
                // service is missing, so a later call can still use it.
                return;
            }
            autoPlayPending = false;
        }
    }

}
