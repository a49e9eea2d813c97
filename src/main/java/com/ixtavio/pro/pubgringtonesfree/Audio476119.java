/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService,
 * and lets a track be set as ringtone, notification or alarm sound, be shared, or have its
 * metadata shown in a dialog. onStart binds the player and cache services and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds both services and unregisters
 * the receivers. The playlist is either built in memory from resource arrays or loaded and
 * expanded by Audio476119_PlaylistManager, which hands its result back through
 * PlaylistManagerReceiver and a static current-playlist slot. Playback UI (seek bar, times, title,
 * play/pause, shuffle and repeat icons) is refreshed from the service in updateFromService and
 * from AudioServiceReceiver. CacheSyncTask reconciles each track's cache state in the background
 * after every player state change.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.util.Log;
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
 * The activity is its own button click listener and its own PlaylistAdapter item-click and
 * context-menu listener, so the control buttons and the list rows all call back into this
 * instance.
 */
public class Audio476119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Swatch colour received in onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set in the player connection callback and cleared in onDestroy. Almost every method checks
     * it for null, because the UI runs before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set only while the cache service is bound. Menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation task. startCacheSync cancels any earlier one, so at most
     * one is started at a time, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackInfo* strings hold the text that dialog 2 displays. fillTrackInfo and
     * showFetchedTrackInfo fill them, and they are saved and restored with the instance state so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata dialog 3 is fetching. It is saved as "GettingTrackInfo", so a recreated
     * activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for pendingItem. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status page fetch failed; dialog 3 skips the fetch for
     * that same uri. volatile makes a write visible to every thread that reads the field.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays call for the playlist to go through the playlist manager. It
     * then drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first track auto plays once
     * both the playlist and the service exist, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands back a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean refreshProgress;
    /**
     * Keeps the Refresh item in the options menu; it is removed when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private static boolean defaultFlag = true;
    /**
     * Label resource for share text when no track text exists; resolved lazily in onCreate, -1
     * means unresolved.
     */
    int defaultTitleRes;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission;
     * -1 in both means nothing is pending. They survive the system permission and settings round
     * trips.
     */
    private int pendingType;
    private int pendingTrack;
    /**
     * Read in onStart from PodcastPreferences.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Placeholder colours until applyToolbarTheme replaces them. Active tints the play controls
     * and times, inactive tints the shuffle and repeat indicators when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound follows the player connection. bindRequested stops a second bindService call
     * while a bind is in flight, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches, all true from the constructor, that gate the context menu entries and the
     * share action.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Drives the blinking elapsed-time text while paused; blinkVisible is the visibility the next
     * tick will apply.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once and then reset.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Shared by all instances; decides in isParentReachable whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Self-reposting task that moves the seek bar and elapsed time every second while the service
     * reports playing.
     */
    private Runnable progressUpdater;

    static {
        defaultFlag = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    public Audio476119() {
        // -1 is the "none" value for pending ringtone requests, the default title resource, the
        // display rotation and the auto-play track.
        this.pendingType = -1;
        this.pendingTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.defaultTitleRes = -1;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the activity keeps the service, refreshes the UI and reconciles playlists. A
        // non-empty service playlist that matches this screen's is adopted in place of the local
        // one, keeping the service's position and state, and the adapter is pointed at it. A
        // missing or empty service playlist gets this screen's list instead. Auto play is
        // attempted here because it needs both the playlist and the service.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio476119.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio476119.this.serviceBound = true;
                Audio476119.this.updateFromService();
                // A paused player on this screen's playlist shows up as a blinking elapsed time as
                // soon as the screen binds.
                if (Audio476119.this.audioService != null && Audio476119.this.isPlaylistActive() && Audio476119.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio476119.this.startBlink();
                }
                if (Audio476119.this.playlist != null && Audio476119.this.audioService != null) {
                    final Playlist playlist = Audio476119.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds a matching list, its object replaces the
                        // local one, so both sides share the same instance and current index.
                        if (Audio476119.this.playlist.matches(playlist)) {
                            Audio476119.this.playlist = playlist;
                            Audio476119.this.audioService.startPosition = 0;
                            Audio476119.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio476119.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // The service had no usable playlist, so it gets this screen's list as is,
                        // ready for the auto-play check below.
                        Audio476119.this.audioService.setPlaylist(Audio476119.this.playlist);
                        Audio476119.this.audioService.startPosition = 0;
                        Audio476119.this.audioService.setAutoPlay(false);
                    }
                    // Auto play may start only if the service is idle, or paused on a different
                    // playlist. For example, playing anything blocks it, and paused on this very
                    // list blocks it too, so a user's paused track is not replaced.
                    boolean canAutoPlay = !Audio476119.this.audioService.isActive() || (Audio476119.this.audioService.isPaused() && !Audio476119.this.playlist.matches(Audio476119.this.audioService.getPlaylist()));
                    // An explicit auto-play track takes priority over the first-track default.
                    // Both flags are cleared whether or not playback started, so auto play is
                    // tried once per launch.
                    if (Audio476119.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio476119.this.playTrackAt(Audio476119.this.autoPlayTrack);
                        }
                        Audio476119.this.autoPlayTrack = -1;
                        Audio476119.this.autoPlayPending = false;
                    } else if (Audio476119.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Audio476119.this.playTrackAt(0);
                        }
                        Audio476119.this.autoPlayPending = false;
                    }
                }
                // The shuffle and repeat icons can fall back to the service's modes, so they are
                // redrawn once it is reachable.
                Audio476119.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio476119.this.serviceBound = false;
            }
        };
        // Once bound, the cache service gets its current file and this screen's cache file.
        // cacheHelper is dropped on disconnect.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio476119.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio476119.this.cacheBound = true;
                Audio476119.this.cacheService.setCurrentFileName("audio_cache.dat");
                Audio476119.this.cacheService.loadAndMerge("Audio476119_cache.dat");
                Audio476119.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio476119.this.cacheBound = false;
                Audio476119.this.cacheHelper = null;
            }
        };
        // Each tick swaps the elapsed time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
        // the view's space, so the controls row does not shift while it blinks.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio476119.this.currentTimeView != null) {
                    int visibility;
                    if (Audio476119.this.blinkVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    Audio476119.this.currentTimeView.setVisibility(visibility);
                    Audio476119.this.blinkVisible = !Audio476119.this.blinkVisible;
                }
            }
        });
        // Reads the service position, updates bar and text, and reposts itself one second later
        // only while the service is playing. Once playback pauses or stops the chain ends, and
        // updateFromService starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio476119.this.audioService != null && Audio476119.this.seekBar != null) {
                    final int position = Audio476119.this.audioService.getPosition();
                    // -1 means the service has no position. The bar is given that value and the
                    // text shows 0:00.
                    if (position != -1) {
                        Audio476119.this.seekBar.setProgress(position);
                        Audio476119.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio476119.this.seekBar.setProgress(position);
                        Audio476119.this.setCurrentTimeText("0:00");
                    }
                    if (Audio476119.this.audioService.isPlaying()) {
                        Audio476119.this.seekBar.postDelayed(Audio476119.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" share sentence for an item. Title, artist, album and year combine
     * as "Title (Artist, Album, Year)" with absent parts dropped. For example, title "Song" with
     * only album "Live" gives "Song (Live)". A remote item gets a space and its uri appended. With
     * no title the uri alone is used, and with neither, an empty string still goes into the
     * listening_to format.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one of artist, album or year is non-empty,
                // so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items carry their uri so the recipient can open the stream; local items
                // share only the text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, text);
    }

    /**
     * Records the request first, so the pending fields survive the permission dialog and system
     * callbacks. With storage already granted it starts the service directly. Type 1, 2 and 3 map
     * to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm).
     */
    private void setRingtoneWithPermission(final int type, final int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        // A result other than 0 (PERMISSION_GRANTED) means write access to external storage is
        // still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The system asks for a rationale, so an explanation dialog comes first. Only its OK
            // button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. The ringtone type
                        // doubles as the request code, and onRequestPermissionsResult maps it back
                        // to a RingtoneManager type.
                        switch (which) {
                            case -2:
                                Audio476119.this.pendingType = -1;
                                Audio476119.this.pendingTrack = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio476119.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio476119.this.pendingType);
                                return;
                            default:
                                Audio476119.this.pendingType = -1;
                                Audio476119.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio476119.this.pendingType = -1;
                        Audio476119.this.pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed. The pending fields stay set until onRequestPermissionsResult
            // consumes and clears them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Permission is already held, so the kind maps straight to its RingtoneManager type and
        // the pending request is done.
        switch (type) {
            case 1:
                this.startSetRingtoneService(track, 1);
                break;
            case 2:
                this.startSetRingtoneService(track, 2);
                break;
            case 3:
                this.startSetRingtoneService(track, 4);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age through. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.action.LOAD", null,
                this, Audio476119_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476119_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcast;
        // Only a non-empty info is rendered. The comparison is by reference, so only the very
        // instance returned by ShoutcastInfo.empty() counts as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            // The station name goes under the item title after a blank line. For example, title
            // "Radio" and station "Lounge" give "Radio", an empty line, then "Lounge"; an empty
            // station name leaves just the title.
            this.trackInfoTitle = info.getStationName().length() > 0 ? item.title + newline + newline + info.getStationName() : item.title;
            // Five lines: online or offline status, current and total listeners, peak listeners,
            // maximum listeners, and bitrate, each from its own format string.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0
                    ? com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_online
                    : com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(newline)
                    .append(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here; showFetchedTrackInfo fills them after this call
        // for items with tags.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch first, so a later cancel or instance save does not restart a
     * finished lookup. The dialog work is posted to the handler made with the activity, so it runs
     * on that handler's looper whichever thread the fetch callback came from.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses the progress dialog and drops its cached
                    // instance, so the next showDialog(3) builds a new one and onPrepareDialog
                    // starts a new fetch.
                    Audio476119.this.removeDialog(3);
                    Audio476119.this.fillTrackInfo(item, info);
                    // New info always opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    Audio476119.this.trackInfoScrollY = 0;
                    Audio476119.this.showingTrackInfo = true;
                    Audio476119.this.showDialog(2);
                    Audio476119.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Like showTrackInfo for a non-stream item, but keeps the fetched title (when not empty),
     * artist, album and year.
     */
    private void showFetchedTrackInfo(final AudioItem item, final String title, final String artist, final String album, final String year) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio476119.this.removeDialog(3);
                    Audio476119.this.fillTrackInfo(item, ShoutcastInfo.empty());
                    if (title != null && title.length() > 0) {
                        Audio476119.this.trackInfoTitle = title;
                    }
                    Audio476119.this.trackInfoArtist = artist;
                    Audio476119.this.trackInfoAlbum = album;
                    Audio476119.this.trackInfoYear = year;
                    Audio476119.this.trackInfoScrollY = 0;
                    Audio476119.this.showingTrackInfo = true;
                    Audio476119.this.showDialog(2);
                    Audio476119.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour. SHUFFLE only recolours
     * whatever drawable is already set with the active colour. Any other mode resets to the plain
     * icon in the inactive colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, to the service's playlist, to the icon and
     * to preferences, and then optionally shows a toast. Switching to SHUFFLE reorders the list at
     * once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled as well, unless isSameAs reports it as the local
            // playlist, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value immediately
        // afterwards.
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon
     * in the active colour, and ALL_TRACKS shows the plain icon in the active colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.ixtavio.pro.pubgringtonesfree.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the icon, stores the
     * name under "REPEAT_MODE" with a synchronous commit, and shows an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown (VISIBLE 0) and play hidden (GONE 8) only when playing on this
     * screen's playlist. Otherwise play shows. Buttons found here are cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file that exists at the
     * service's cache path for it. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last stream whose status page fetch failed, so that
     * stream is not fetched again.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Stores the pending request, then explains why system-settings write access is needed. OK
     * opens the system page for this package with request code 50, and onActivityResult picks the
     * request up on return. Cancel or dismiss drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        this.showPermissionDialog(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio476119.this.pendingType = -1;
                        Audio476119.this.pendingTrack = -1;
                        return;
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                        Audio476119.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio476119.this.pendingType = -1;
                        Audio476119.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio476119.this.pendingType = -1;
                Audio476119.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Gives newPlaylist to the service while keeping playback position consistent. Callers have
     * already assigned it to this.playlist. If the service's list is that same playlist, only the
     * player state is copied. If the service's list matches it, the new list's current index is
     * aligned with the service's current item. If it matches neither, the method returns and the
     * service keeps its own list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();
                if (!current.isSameAs(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old list's index is trusted only when it is set and the new list's item
                    // there is the one the service reports as current. Otherwise the service's
                    // current item is looked up in the new list.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Falls back to a uri lookup when indexOf finds no equal item. For
                                // example, an item moved from index 3 to 5 during expansion is
                                // found at 5 by its uri.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state goes onto the new list whenever the service had a list, so rows
                // can show playing or paused correctly.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused. A new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour: the active colour is read from the toolbar theme, and if there is
     * no theme it keeps its previous value. The inactive colour is the theme's contrast colour
     * against the active one, or equal to it without a theme. Both are then applied to every
     * control found.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.readColor(ThemeUtils.themeFor(this, themeRes));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeRes), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Setting a sound requires mounted external storage, a playlist, a valid track index and a
     * track that is not a live stream. A ringtone (type 1) also requires isNonGsmPhone to be true.
     * Each failed check shows a long toast and stops. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back via RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtoneService(final int track, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)),
                                1).show();
                        return;
                    }
                    if (!this.isNonGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_ringtone_on_wifi,
                                1).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, 1)
                        .show();
                return;
            }
            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this,
                this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), 1)
                .show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The local current index moves first, even when playback cannot start. Playback is started
     * through an explicit play intent carrying the index, after the service has been given this
     * playlist.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Requires a row at that index in the adapter and a bound service; without either, only
        // the local index has changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view forces setTrackTitle and updateFromService to look it
            // up again.
            this.trackTitleView = null;
            // When not yet bound, the play intent also serves to bind, and the connection callback
            // refreshes the UI. When already bound, the UI is refreshed right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateFromService();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeName(final int ringtoneType) {
        int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = com.ixtavio.pro.pubgringtonesfree.R.string.ringtone;
                    break;
                case 2:
                    nameRes = com.ixtavio.pro.pubgringtonesfree.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = com.ixtavio.pro.pubgringtonesfree.R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives instance save
     * and restore.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stores a skeleton playlist (key, automatic mode, current shuffle and repeat modes, owner
     * class) in the manager's static slot. It then asks the manager to expand it from the four
     * track resource arrays and save the result to the JSON file. The result returns as
     * PLAYLIST_EXPANDED, and the refresh spinner starts now.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio476119_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio476119/playlist_906522_714185_476119";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio476119_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476119_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, and restores the scroll
     * position saved by savePlaybackState. It then runs the same one-time auto-play check as the
     * connection callback. Without a bound service the auto-play flags stay set so that callback
     * can still act.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.ixtavio.pro.pubgringtonesfree.R.layout.audio_list_row_audio476119));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play needs both the playlist and the service. The explicit track is tried before
        // the first-track default.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean active = this.playlist.matches(this.audioService.getPlaylist());
                if (!this.audioService.isActive() || this.audioService.isPaused() && !active) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto play the method returns here, leaving the flag false.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean active = this.playlist.matches(this.audioService.getPlaylist());
                if (!this.audioService.isActive() || this.audioService.isPaused() && !active) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
     * this activity's list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The fallback to the playlist, then the service, then
     * OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it, together with the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as when one tall row fills the screen, so the
            // top of the list is stored.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is playing from a list that matches this screen's playlist. Most UI
     * updates and service commands are gated on this.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing the system ringtone needs the user-granted WRITE_SETTINGS access
     * checked by Settings.System.canWrite. Earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when there is no TelephonyManager or when the phone type is not 0 (PHONE_TYPE_NONE). It
     * gates the ringtone menu entry and the ringtone action.
     */
    private boolean isNonGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshProgress
     * records the request so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshProgress = pending;
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the elapsed time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item's action view if present and clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgress = false;
    }

    /**
     * Finds the seek bar again on every call, because onStop drops it. With this screen's playlist
     * active, the bar is enabled and sized to the track, times and title are filled, the seek
     * listener is attached, and the one-second updater starts if playing. Otherwise the controls
     * reset to a disabled "no track" state.
     */
    private void updateFromService() {
        this.seekBar = (SeekBar) this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text
                    // exists, or the text is no_track, so text set from a broadcast is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which then keeps itself going while
                        // playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the active playlist. The elapsed text follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio476119.this.audioService != null) {
                            if (Audio476119.this.isPlaylistActive()) {
                                Audio476119.this.audioService.seekTo(progress);
                            }
                            Audio476119.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Inactive path: no service or another playlist is playing. The bar is disabled, the
            // blink stops, and rows are redrawn so none show as current.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the JSON file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.action.SAVE", null,
                this, Audio476119_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476119_playlist.json");
        Audio476119_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The blink stops only when the time view exists, so its visibility can be restored to VISIBLE
     * afterwards.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Icons follow the stored modes, with the fallbacks in getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions, as a recycler reports for a row no longer bound, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as item id and an action code as group, and
     * onContextItemSelected reads both back. Group 6 is info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. The ringtone entry also requires isNonGsmPhone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence)item.title);
                contextMenu.add(6, n, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isNonGsmPhone()) {
                contextMenu.add(1, n, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476119_activity_title);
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
        return this.getResources().getStringArray(com.ixtavio.pro.pubgringtonesfree.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether the parent screen can be
        // reached.
        return Audio476119.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings page. The result code is ignored and
     * canWrite is checked directly: if granted, the stored request continues through the storage
     * permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int resultCode, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingType, this.pendingTrack);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button dispatcher. Play, pause and stop go to the service as intents. Prev and next go to
     * the service when its playlist is this one, and otherwise just move the local cursor. Shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play gives the service this playlist and starts the current track, or track 0 when there
        // is no playlist. PLAYER_TYPE 0 is the same value onStart binds with.
        if (id == com.ixtavio.pro.pubgringtonesfree.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.prev) {
            // With another playlist playing or no service, the local cursor moves back and rows
            // are redrawn without sending anything to the service.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_off));
        } else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group is the action. An id of -1 goes to the
     * superclass. Groups not listed here also go to the superclass. A matched group whose
     * preconditions fail breaks to the final return true, so the event is still consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3 then
            // starts the metadata fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // The system-settings write access is checked first, then the storage permission
            // inside setRingtoneWithPermission. Each missing one gets its own dialog.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Shares the item's "listening to" text as plain text, or toasts when there is no
            // playlist or no item at that index.
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent intent;
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        String s = this.getNowPlayingText(item2);
                        if (s.length() == 0) {
                            s = this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(this, this.defaultTitleRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    }
                    else {
                        intent = null;
                        Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, 1).show();
                    }
                }
                else {
                    intent = null;
                    Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, 1).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                break;
            }
            // Download-then-play. A play intent for this track, playlist id and manager prefix is
            // wrapped in a PendingIntent and handed to the cache service's download. The cache
            // side can then start playback when the file arrives.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item3 = this.playlist.getItem(itemId);
                if (item3 == null || !item3.isDownloadable() || item3.source.isLive()) {
                    break;
                }
                // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                // with equal intents and the same code would otherwise be treated as one and reuse
                // an earlier instance.
                final int next = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item3.title;
                final Intent intent3 = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", itemId);
                intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", playlist.id);
                }
                intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476119_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                }
                final Intent loadIntent = Audio476119_PlaylistManager.createLoadIntent(this, "Audio476119_playlist.json");
                // A PendingIntent for reloading this screen's saved playlist travels with the play
                // intent, so the service can rebuild the list itself.
                intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, next, intent3, 0);
                if (service == null) {
                    Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it
                // with the same autoplay data.
                if (this.cacheService != null) {
                    this.cacheService.download(item3.uri, false, true, service);
                }
                else {
                    final Intent intent4 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent4.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item3.uri);
                    intent4.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                    intent4.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", service);
                    this.startService(intent4);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Queues a plain download, without autoplay, for downloadable non-live items, directly
            // or through a DOWNLOAD intent.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item4 = this.playlist.getItem(itemId);
                if (item4 == null || !item4.isDownloadable() || item4.source.isLive()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(item4.uri);
                    return true;
                }
                final Intent intent5 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent5.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item4.uri);
                intent5.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                this.startService(intent5);
                return true;
            }
            // Cancelling needs a bound cache service, so there is no intent fallback.
            case 13: {
                if (this.playlist == null || this.cacheService == null) {
                    break;
                }
                final AudioItem item5 = this.playlist.getItem(itemId);
                if (item5 != null) {
                    this.cacheService.cancelDownload(item5.uri);
                    return true;
                }
                break;
            }
            // Both groups simply play the track at the row's index.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when this row is the current track of the active playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart-from-zero. For the current track of the active playlist it seeks the player
            // to 0. For any track it resets the stored cache progress when the cache service is
            // bound. Rows are redrawn only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached file, directly or through a DELETE intent that starts the
            // cache service.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item6 = this.playlist.getItem(itemId);
                if (item6 == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(item6.uri);
                    return true;
                }
                final Intent intent6 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent6.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item6.uri);
                this.startService(intent6);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, and decides
     * auto play. It then either starts loading the playlist through the manager or builds it in
     * memory from resources. Finally it loads ads, records the rotation and applies the theme
     * colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476119_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.ixtavio.pro.pubgringtonesfree.R.layout.music_controls);
            // -1 (View.NO_ID) keeps the inflated layout's own id. onToolbarSwatchReady looks the
            // bar up by R.id.music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.recycler);
        // Row changes do not change the recycler's own size, which lets it skip relayout on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleRes == -1) {
            this.defaultTitleRes = AppResources.resolveDefault(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Any restored pending item also counts as restoring track info, even when the dialog
            // itself was not showing.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        boolean booleanExtra = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreating the activity on
            // rotation does not replay it.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification skip first-track auto play, because the service is already
        // playing something.
        this.autoPlayPending = bundle == null && !booleanExtra;
        // When the manager is idle, the resource arrays decide the route: expandable playlists
        // load from the saved JSON, and others are built right here.
        if (!Audio476119_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.fromResources(this, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_types, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillisecs;
                // Normally a saved playlist up to one day old is accepted (86400000 ms = 24 × 60 ×
                // 60 × 1000). With track info shown or being fetched, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillisecs = 86400000L;
                }
                else {
                    maxAgeMillisecs = 0L;
                }
                this.refreshNeeded = true;
                this.loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Builds the playlist in memory from the four resource arrays with the stored
                // modes, then fills the list straight away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476119/playlist_906522_714185_476119";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_files, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_titles, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_descriptions, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_types);
                resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.owner = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already working, so its broadcast will deliver the playlist. On a
            // fresh start the expandable flag is still computed, and the spinner resumes if an
            // expansion is running.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.fromResources(this, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_types, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476119_track_files));
            }
            if (Audio476119_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout));
        // Reads the current rotation from the window manager's default display.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.ixtavio.pro.pubgringtonesfree.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio476119.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio476119.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the dialog, so the next request
                // starts a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio476119.this.pendingTask != null) {
                            Audio476119.this.pendingTask.cancel(true);
                            Audio476119.this.pendingTask = null;
                            Audio476119.this.pendingItem = null;
                            Audio476119.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.ixtavio.pro.pubgringtonesfree.R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, which puts share on the toolbar with its icon.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
        }
        // Refresh stays in the menu only when needed, and the deferred spinner request is applied
        // now that the item exists.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
            if (this.refreshProgress) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback does not open dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set b to false also go to the superclass. The shuffle items do so even after
     * changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case com.ixtavio.pro.pubgringtonesfree.R.id.goto_current_track: {
                Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            // Saves the list position first, then rebuilds the playlist from resources through the
            // manager.
            case com.ixtavio.pro.pubgringtonesfree.R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Prefers the service's playing title (unless it is no_track), plus its uri for remote
            // items, then the current local item. With neither, it uses the app label in the
            // listening_to sentence.
            case com.ixtavio.pro.pubgringtonesfree.R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingTitle = this.audioService.getTrackTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                        s = this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, nowPlayingTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String s3;
                if (s.length() == 0) {
                    s3 = this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(this, this.defaultTitleRes));
                }
                else {
                    s3 = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s3);
                this.startActivity(intent);
                b = true;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case com.ixtavio.pro.pubgringtonesfree.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the list position and player state, so onCreate and refreshList can
        // restore them.
        this.savePlaybackState();
        this.retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Each of the artist, album, year, shoutcast and description sections shows its heading,
        // rule and text together, or hides all three (GONE) when its text is empty. A missing
        // title shows track_has_no_title.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.title_text);
                if (textView != null) {
                    String s2;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        s2 = this.trackInfoTitle;
                    }
                    else {
                        s2 = this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)s2);
                }
                final View viewById = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence)this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence)this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence)this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence)this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is laid out. This happens only when a description
                        // exists.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio476119.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams fetch an HTML page and parse
            // it into ShoutcastInfo; other items read tags from the asset or the remote file.
            // Every path ends in showTrackInfo or showFetchedTrackInfo, which swap the progress
            // dialog for dialog 2.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (this.isDifferentHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final HtmlFetchTask.ResponseCallback htmlListener = new HtmlFetchTask.ResponseCallback() {
                            @Override
                            public final void onResponseReady(final ShoutcastInfo info) {
                                Audio476119.this.showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public final void onResponseError(final int errorCode) {
                                // The stream that gave no status page is recorded, so the next
                                // lookup of it skips the fetch.
                                Audio476119.this.lastHtml = pendingItem.uri;
                                Audio476119.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                            }
                        };
                        final HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                        this.pendingTask = htmlTask;
                        htmlTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final MediaMetadataTaskCallback onFinishListener = new MediaMetadataTaskCallback() {
                    @Override
                    public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                        Audio476119.this.showFetchedTrackInfo(pendingItem, title, artist, album, year);
                    }

                    @Override
                    public final void onIOException(final IOException e) {
                        Audio476119.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                };
                // Bundled tracks read their tags from the app's assets; other non-stream tracks go
                // through RemoteMetadataTask using their uri.
                if (pendingItem.isLocal()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(onFinishListener);
                    this.pendingTask = assetTask;
                    try {
                        final String url = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path. For example, folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3", and a null or empty folder
                        // gives "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio476119.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteMetadataTask remoteTask = new RemoteMetadataTask(onFinishListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // Reached when dialog 3 is prepared without a pending item; it only logs an error.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Log.e("Shared", "pendingItem should not be null here");
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off : com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        n = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from setRingtoneWithPermission. An empty
     * grantResults, as when the request is interrupted, counts as denied. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * On return to an expandable playlist, the activity resumes ads. It expands again if the
     * manager's last status was EXPANDED, or reloads the saved file with the one-day age limit if
     * it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio476119_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance was handed back; onPause clears the mark.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the failed stream uri, all dialog text and flags, and the
     * title text. The scroll offset is read live from the dialog, but only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, both with flag 1
     * (BIND_AUTO_CREATE), then registers the three receivers with LocalBroadcastManager, which
     * delivers only in-process broadcasts. The UI is refreshed from whatever state is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second onStart from binding again before the first connection
        // callback arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.serviceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Before the bind completes this shows the inactive "no track" state; the connection
        // callback refreshes it again.
        this.updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio476119_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Binding flags are reset with the unbind, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped; the helpers look them up again on next use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A swatch colour other than -1 paints the controls bar. The second value goes to
     * applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist, take the stored modes, are synced to the service and shown. Not-loaded leads to an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean equals = "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attach = true;
            if (equals) {
                // attach is decided against the old playlist before it is replaced. It is true
                // only with a service whose list is missing or matches the old one, so a different
                // playlist that is playing is left alone.
                if (Audio476119.this.audioService == null
                        || Audio476119.this.audioService.getPlaylist() != null && !Audio476119.this.audioService.getPlaylist().matches(Audio476119.this.playlist)) {
                    attach = false;
                }
                final Playlist.RepeatMode repeatMode = Audio476119.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio476119.this.getShuffleMode();
                // The manager hands its result over through a static slot instead of the intent. A
                // null slot leaves the screen unchanged.
                final Playlist currentPlaylist = Audio476119_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio476119.this.playlist = currentPlaylist;
                    Audio476119.this.playlist.repeatMode = repeatMode;
                    Audio476119.this.playlist.shuffleMode = shuffleMode;
                    Audio476119.this.syncServicePlaylist(Audio476119.this.playlist);
                    Audio476119.this.refreshList();
                    Audio476119.this.updateModeIcons();
                    // A freshly loaded playlist is written back to the JSON file at once.
                    Audio476119.this.savePlaylist();
                    if (attach) {
                        Audio476119.this.audioService.setPlaylist(Audio476119.this.playlist);
                        Audio476119.this.audioService.startPosition = 0;
                    }
                    Audio476119.this.updateFromService();
                    if (Audio476119.this.audioService != null && Audio476119.this.isPlaylistActive()
                            && Audio476119.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio476119.this.startBlink();
                    }
                }
                return;
            }
            // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio476119.this.expandPlaylist();
                return;
            }
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio476119.this.audioService == null
                        || Audio476119.this.audioService.getPlaylist() != null && !Audio476119.this.audioService.getPlaylist().matches(Audio476119.this.playlist)) {
                    attach = false;
                }
                final Playlist.RepeatMode repeatMode = Audio476119.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio476119.this.getShuffleMode();
                final Playlist currentPlaylist = Audio476119_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio476119.this.playlist = currentPlaylist;
                    Audio476119.this.playlist.repeatMode = repeatMode;
                    Audio476119.this.playlist.shuffleMode = shuffleMode;
                    Audio476119.this.syncServicePlaylist(Audio476119.this.playlist);
                    Audio476119.this.refreshList();
                    Audio476119.this.updateModeIcons();
                    if (attach) {
                        Audio476119.this.audioService.setPlaylist(Audio476119.this.playlist);
                        Audio476119.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion even if no playlist came back.
                Audio476119.this.hideRefreshProgress();
                return;
            }
            if (!"com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws.
                // Only ERROR_EXPANDING changes the UI.
                final String status = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio476119.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives player broadcasts. Every action is ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio476119.this.isPlaylistActive()) {
                return;
            }
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change starts a new cache sync, so row cache states follow the
                // player.
                Audio476119.this.startCacheSync();
                final String string = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, otherwise valueOf throws.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(string);
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets progress
                    // before the position is known.
                    case Preparing: {
                        if (Audio476119.this.audioService != null) {
                            Audio476119.this.setTrackTitle(Audio476119.this.audioService.getTrackTitle());
                        }
                        Audio476119.this.updatePlayPauseButtons(true);
                        Audio476119.this.stopBlink();
                        if (Audio476119.this.seekBar != null) {
                            Audio476119.this.seekBar.setProgress(0);
                        }
                        Audio476119.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped: {
                        Audio476119.this.resetProgress();
                        Audio476119.this.updatePlayPauseButtons(false);
                        Audio476119.this.stopBlink();
                        if (Audio476119.this.statusText != null && !Audio476119.this.statusText.equals(Audio476119.this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                            Audio476119.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything from the service, which also restarts the
                    // progress updater.
                    case Playing: {
                        Audio476119.this.updateFromService();
                        Audio476119.this.updatePlayPauseButtons(true);
                        Audio476119.this.stopBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused: {
                        Audio476119.this.updatePlayPauseButtons(false);
                        Audio476119.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the current row's look follows the
                // player.
                final RecyclerView.Adapter adapter = Audio476119.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar only when it is currently found.
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio476119.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    Audio476119.this.seekBar.setProgress(intExtra);
                    Audio476119.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            // An empty now-playing text shows no_track. While the service is stopped a non-empty
            // text is blanked, unless the title already reads no_track.
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String queryParameter = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                if (queryParameter == null || queryParameter.length() == 0) {
                    queryParameter = Audio476119.this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
                }
                else if (Audio476119.this.audioService != null && Audio476119.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio476119.this.statusText != null && !Audio476119.this.statusText.equals(Audio476119.this.getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
                    queryParameter = "";
                }
                Audio476119.this.setTrackTitle(queryParameter);
            }
            else if (!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action) && "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio476119.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        // The task reads the activity's fields from its background thread through this reference.
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Background pass over the playlist that brings each tracked cache item's flags in line with
     * the keep-cache setting, the files on disk and the player's current item. It reports whether
     * anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio476119 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheKeepEnabled = CacheSettings.isKeepCached();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    final boolean active = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, the placeholder from AudioItem.empty()
                    // stands in as the current item for the sameAs checks.
                    final AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // The loop stops early once the task is cancelled, because a newer sync has
                    // replaced it.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameTrack(current);
                            if (this.activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A kept item stays kept only while keeping is enabled and its
                                // file exists; otherwise the flag is cleared.
                                if (cacheItem.kept) {
                                    if (!(cacheKeepEnabled && this.activity.hasCachedFile(cacheItem.path))) {
                                        this.activity.cacheService.setKept(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheKeepEnabled && this.activity.hasCachedFile(cacheItem.path)) {
                                        this.activity.cacheService.setKept(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download enabled, a QUEUED item is queued again, but
                                // only if it is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !sameAs)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped player leaves it as it is.
                            if (active && sameAs) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the kept and downloaded flags are reconciled, by the
                    // same rules as above. Items whose flags already agree are skipped without
                    // counting as a change.
                    final int size2 = playlist.size();
                    for (int n2 = 0; n2 < size2 && !this.isCancelled(); n2++) {
                        final AudioItem item2 = playlist.getItem(n2);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (this.activity.cacheService.isTracked(url2)) {
                                final CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(url2);
                                if (cacheItem2.kept) {
                                    if (cacheKeepEnabled && this.activity.hasCachedFile(cacheItem2.path)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setKept(url2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheKeepEnabled && this.activity.hasCachedFile(cacheItem2.path)) {
                                        this.activity.cacheService.setKept(url2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any cache flag was written, which tells onPostExecute to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if the pass completed without cancellation, changed something, and
         * the list still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
