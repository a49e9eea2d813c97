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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Activity that is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which is why refreshList passes this three times
 * when it builds the adapter.
 */
public class Audio476144  extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found. It is
     * compared against the no_track string to decide whether a service title may replace it, and
     * it is written to and restored from the instance state bundle.
     */
    private String statusText;
    /**
     * The three request codes serve both as the type argument of saveWithPermission and as the
     * requestCode given to requestPermissions, so onRequestPermissionsResult and onActivityResult
     * can map a result back to the sound type to set.
     */
    private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int SET_ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It is
     * kept apart from 1 to 3 so onActivityResult can tell the settings round trip from the storage
     * permission requests.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected reads both back with getGroupId and
     * getItemId.
     */
    private static final int CONTEXT_ID_RINGTONE = 1;
    private static final int CONTEXT_ID_NOTIFICATION = 2;
    private static final int CONTEXT_ID_ALARM = 3;
    private static final int CONTEXT_ID_SHARE = 4;
    private static final int CONTEXT_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_ID_DOWNLOAD = 12;
    private static final int CONTEXT_ID_CANCEL = 13;
    private static final int CONTEXT_ID_PLAY = 14;
    private static final int CONTEXT_ID_BIG_PLAY = 15;
    private static final int CONTEXT_ID_PAUSE = 16;
    private static final int CONTEXT_ID_STOP = 17;
    private static final int CONTEXT_ID_RESET = 18;
    private static final int CONTEXT_ID_DELETE = 19;
    private static final int CONTEXT_ID_TRACK_INFO = 6;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown
     * first while metadata is fetched and is then removed and replaced by the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Set from the binder in the player connection callback. Most methods test it for null first,
     * because it stays null until the first bind completes and is dropped again in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Raised just before bindService and lowered only in onStop after unbinding, so onStart does
     * not start a second bind while one is already pending.
     */
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection;
    private LocalBroadcastManager broadcastManager;
    /**
     * Runs the blink runnable created in the constructor; startBlinking and showTimeLabel start
     * and stop it around the paused state.
     */
    private BlinkTimer blinkTimer;
    private Toast statusToast = null;
    /**
     * ARGB colors that start as white with alpha DF. applyThemeColors replaces them with the
     * theme-derived active color and its contrast blend, and the indicator updates read them to
     * tint shuffle and repeat.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Flags that gate the context menu entries. showInfoOption decides whether the share item
     * stays in the options menu and is pinned to the toolbar.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showInfoOption = true;
    /**
     * Visibility the blink runnable applies on its next tick, flipped after each tick. Starting at
     * false means the first tick hides the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Vertical scroll of the description area in the info dialog. It is captured in
     * onSaveInstanceState and reapplied through a posted scrollTo in onPrepareDialog, so the
     * reading position survives recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Multi-line station status text built by showTrackInfo for live items; metadata results from
     * files set it to an empty string, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; cleared by its OK button or cancel,
     * saved across recreation, and checked by onPrepareDialog before it fills any fields.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched. It is parcelled on save, and its presence on restore
     * counts as an open dialog, which makes onCreate reload the playlist with a maximum age of
     * zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or page fetch; kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by hasNewHtml against a live item's URI to decide whether a page fetch is needed;
     * it is saved and restored with the instance state and is volatile because task callbacks can
     * arrive on another thread.
     */
    volatile String lastHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updateControls and by the Stopped broadcast branch because onStop sets it
     * to null.
     */
    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Display rotation recorded in onCreate when a default display is available; -1 until then.
     */
    private int displayRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's current playlist. onServiceConnected can swap it for the service's own
     * instance when the two match, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner should be showing. It is set when showRefreshSpinner runs
     * before the menu exists, so onCreateOptionsMenu can show the spinner later.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.fromResources; when true the playlist goes through the playlist manager
     * service (load, expand and save) instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests. Whichever of onServiceConnected or refreshList first sees both
     * a playlist and a service consumes them, and autoPlayTrack takes precedence over the
     * start-at-zero request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * -1 marks it as unresolved; onCreate fills it from AppResources.resolveDefault, and the share
     * paths pass it to AppResources.getLabel for the fallback text.
     */
    int fallbackColor = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes (getPrefs). The
     * three keys below go to the activity's own preferences, used by savePlaybackState and
     * refreshList.
     */
    static final String AUDIO_ACTIVITY_PREFS_NAME =
        "com.ixtavio.pro.pubgringtonesfree.AudioActivity";
    static final String PLAYER_STATE_SAVED = "playerState"; //NON-NLS
    static final String PLAYER_STATE_LIST_POSITION = "listIndex"; //NON-NLS
    static final String PLAYER_STATE_CURRENT_TRACK = "currentTrack"; //NON-NLS

    /**
     * Bound cache service, or null before the bind completes. The context menu actions fall back
     * to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean audioCacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 in both fields means no request is pending. They are set before any dialog or permission
     * request and reset on every outcome, so a later result cannot act on a stale track index.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private CacheHelper pendingCache;
    private int toolbarColor;
    /**
     * Handler bound to the looper of the thread that constructs the activity. It is used to move
     * dialog work from task callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Creates the two service connections and the blink timer before onCreate runs. Their
     * callbacks look up views lazily or check them for null, because no layout exists yet at this
     * point.
     */
    public Audio476144() {
        super();

        retainingConfig = false;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                // The binder is cast to ServiceBinder and its reference dereferenced; the null
                // checks that follow cover a reference that yields nothing.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                // Update the controls to show play/pause buttons
                // and the name of the current track (if any).
                updateControls();

                if (audioService != null) {
                    // Resumes blinking after a rebind when the service is paused on this same
                    // playlist, since the activity missed the Paused broadcast while it was
                    // unbound.
                    if (isServicePlayingPlaylist()) {
                        // Blink the time label while playback is paused.
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }

                // Check if the service's playlist is the same as our
                // current playlist and if not, pass it to the service.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, gets ours. It is reset to start
                    // at position zero without auto-play, so handing it over does not start sound
                    // by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service doesn't have a playlist at all. Give
                        // it one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // The service already holds this playlist, so use
                        // its instance here.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Rebinding the adapter to the service's instance makes the rows show the
                        // service's current index and player state. When the playlists do not
                        // match, neither side is changed here.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play is allowed when the service is inactive, or when it is paused on a
                    // different playlist. For example, if it is paused on this playlist, matches
                    // is true and canAutoPlay is false, so reopening the activity leaves the
                    // paused position alone.
                    boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // Both auto-play requests are cleared whether or not playback started, so a
                    // later reconnect cannot replay them.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }

                // Indicators are refreshed from preferences after binding because the service
                // connection may have changed which playlist is shown.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared here; the audioService reference is kept until
                // onDestroy drops it.
                serviceBound = false;
            }
        };

        // The cache connection sets the cache file name, merges in this activity's own cache file,
        // and then starts a sync so the rows reflect the merged cache state.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                audioCacheBound = true;
                audioCacheService.setCurrentFileName("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio476144_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                audioCacheBound = false;
                // pendingCache is dropped because it belongs to the service instance that just
                // went away.
                pendingCache = null;
            }
        };

        // Each tick of the blink timer applies blinkVisible to the current-time label and then
        // flips it. The label is null until setCurrentTimeText first looks it up, and ticks before
        // then do nothing.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for an item. When the title is non-empty it appends the non-empty
     * artist, album and year in parentheses, joined by ", ", and for remote items adds the URI
     * after a space. With no title it uses the URI alone, and a null item gives an empty title.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", which is then
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        String title = "";

        if (audioItem != null) {
            String text = audioItem.title;

            if (text != null && text.length() > 0) {
                title = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three fields is present,
                // and the order is fixed as artist, album, year; an album and year without an
                // artist give "(album, year)".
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

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                text = audioItem.uri;

                if (text != null && text.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        // listening_to is a format resource that takes the built title as its single argument.
        nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476144_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource, so the navigation parents can
        // change without touching code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long staleMillisecs) {
        Intent loadPlaylistIntent = new Intent(
            "com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.action.LOAD", null,
            Audio476144.this, Audio476144_PlaylistManager.class
        );

        loadPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476144_playlist.json"
        );
        loadPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
            staleMillisecs
        );

        startService(loadPlaylistIntent);
    }

    /**
     * Entry point for setting a sound once write settings are allowed. The type and index are
     * stored first, so the asynchronous result paths (the rationale dialog,
     * onRequestPermissionsResult and onActivityResult) can resume the same request. With storage
     * permission already granted it calls setRingtone directly and clears the pending state.
     */
    private void saveWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;

        // Storage permission is needed to save the ringtone file.
        int havePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (havePermission != PackageManager.PERMISSION_GRANTED) {
            boolean rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

            // When Android asks for a rationale, the request is made only after the user taps OK.
            // Cancel, back or a tap outside clears the pending fields, so nothing is set later.
            if (rationaleNeeded) {
                DialogInterface.OnClickListener answerListener;
                DialogInterface.OnCancelListener cancelListener;
                String rationale = getString(R.string.file_save_permission_request);

                answerListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used as the request code, so
                                // onRequestPermissionsResult maps the grant back to the same sound
                                // type.
                                ActivityCompat.requestPermissions(Audio476144.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showPermissionDialog(rationale, answerListener, cancelListener);
            } else {
                // Here the type itself is the request code; SET_RINGTONE, SET_NOTIFICATION and
                // SET_ALARM are 1, 2 and 3, which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps each request code to its RingtoneManager type. Any other code sets nothing but
            // still clears the pending fields below.
            switch (type) {
                case SET_RINGTONE_PERMISSIONS_REQUEST:
                    setRingtone(index,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                    setRingtone(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSIONS_REQUEST:
                    setRingtone(index,
                        RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant.
     * Dismissal by back or a tap outside goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener answerListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, answerListener)
            .setNegativeButton(android.R.string.cancel, answerListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Resumes a storage permission request using the stored track index. An empty grantResults
     * array, as for an interrupted request, does nothing. The pending fields are cleared after
     * every request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case SET_ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestArg,
                            RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned;
     * from 23 on the user has to allow it in system settings, and Settings.System.canWrite reports
     * whether they did.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Shows a rationale and, on OK, opens the system screen for managing write settings for this
     * package. onActivityResult then checks again and resumes saveWithPermission with the stored
     * type and index.
     */
    private void requestSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener answerListener;
        DialogInterface.OnCancelListener cancelListener;

        answerListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };

        showPermissionDialog(rationale, answerListener, cancelListener);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The delayed ad load targets the same contentAdLayout that onCreate filled.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Negative indexes are ignored; any other index is passed to playTrack, which selects it in
     * the playlist and asks the service to play it.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Log an event for the audio item.
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action and its item id
     * is the row index. The track info entry needs a non-null item, and the ringtone entry appears
     * only when isPhone reports telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhone()) {
                menu.add(CONTEXT_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(CONTEXT_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(CONTEXT_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CONTEXT_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and takes the track index from the item id. An item id of -1 and
     * unknown groups go to the base class. Cases that break instead of returning still reach the
     * final return true, so every known group counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        int index;

        index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog id
            // then starts the fetch that ends in the info dialog.
            case CONTEXT_ID_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;

                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // The write-settings check comes first and the storage permission second; both paths
            // end in setRingtone. The item counts as handled even while a permission prompt is
            // still open.
            case CONTEXT_ID_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                    } else {
                        requestSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_ID_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                    } else {
                        requestSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_ID_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                    } else {
                        requestSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_ID_SHARE:
                if (showShareOption) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlaying;

                            nowPlaying = buildNowPlayingText(audioItem);
                            // An empty text is replaced by the listening_to string with a label
                            // from AppResources.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                    R.string.listening_to,
                                    AppResources.getLabel(this, fallbackColor)
                                );
                            }

                            // Shares plain text through ACTION_SEND, so the user picks the
                            // receiving app.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            intent = null;
                            Toast.makeText(
                                Audio476144.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(Audio476144.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;

            // The stop intent is sent only when the service holds this playlist and the row is
            // playable; otherwise the case breaks.
            case CONTEXT_ID_STOP:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isPlayable(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Download-then-play applies only to downloadable items that are not live streams. A
            // PendingIntent that starts AudioService with the PLAY action for this index, playlist
            // id, title and a playlist-load PendingIntent is handed to the cache service together
            // with the autoplay flag.
            case CONTEXT_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.source.isLive()) {
                        // The request code comes from IdGenerator.next() because PendingIntents
                        // that differ only in their extras are treated as the same intent;
                        // separate codes keep one track's play request from replacing another's.
                        int intentId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null,
                            Audio476144.this,
                            AudioService.class
                        );

                        playIntent.putExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                            index
                        );
                        playIntent.putExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                            0
                        );
                        if (p != null) {
                            playIntent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
                                p.id
                            );
                        }
                        playIntent.putExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio476144_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title
                            );
                        }

                        // The load intent for the saved playlist file is wrapped in its own
                        // PendingIntent with a separate generated request code and attached as an
                        // extra of the play intent.
                        Intent loadPlaylistIntent =
                            Audio476144_PlaylistManager.createLoadIntent(this,
                                "Audio476144_playlist.json");

                        playIntent.putExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                            loadPlaylistIntent, 0)
                        );

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                            Audio476144.this,
                            intentId,
                            playIntent,
                            0
                        );

                        // A null PendingIntent is reported with a toast, and no download starts.
                        if (autoPlayIntent == null) {
                            Toast.makeText(Audio476144.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent that carries the same URI, autoplay
                            // flag and PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                    false, true, autoPlayIntent);
                            } else {
                                // Start the audio cache service so that it will download
                                // the requested file.
                                Intent downloadIntent = new Intent(
                                    "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(downloadIntent);
                            }

                            // Log an event for the audio item.
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }

                        return true;
                    }
                }
                break;

            // Plain download with the same downloadable and not-live checks; with no bound
            // service, the autoplay extra is false and no play intent is attached.
            case CONTEXT_ID_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Start the audio cache service so that it will download
                            // the requested file.
                            Intent downloadIntent = new Intent(
                                "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound service; there is no fallback through an intent here.
            case CONTEXT_ID_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both play ids do the same thing: select the row and ask the service to play it.
            case CONTEXT_ID_PLAY:
            case CONTEXT_ID_BIG_PLAY:
                playTrack(index);

                // Log an event for the audio item.
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // The pause intent is sent only when the service holds this playlist and the row is
            // playable.
            case CONTEXT_ID_PAUSE:
                if (audioService != null) {
                    boolean currentTrackPlaying = false;

                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                            currentTrackPlaying = true;
                        }
                    }

                    if (currentTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Deletes the cached file for the row's URI, either directly or by starting the cache
            // service with a DELETE intent.
            case CONTEXT_ID_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            // Start the audio cache service so that it will delete
                            // the cached file.
                            Intent deleteIntent = new Intent(
                                "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            deleteIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
                break;

            // When this playlist is the service's and the row is playable, playback seeks to zero
            // and the stored progress is zeroed. Otherwise only the stored progress is zeroed,
            // which needs the cache service. The list is refreshed so the row progress bars
            // redraw.
            case CONTEXT_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean currentTrackPlaying = false;
                    boolean processed = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                        currentTrackPlaying = true;
                    }

                    if (currentTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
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
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: the control stub is inflated before the buttons are looked
        // up, the RecyclerView is set up before any playlist path calls refreshList, and the saved
        // state is read before the playlist path decides the load age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title and subtitle.
        setToolbarTitle(R.string.Audio476144_activity_title);


        // The controls live in a ViewStub; with no stub in the layout, the buttons are still
        // looked up, and any that are missing are skipped by the null checks.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        // Inflate the music controls into the stub, hiding it if
        // nothing could be inflated.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of giving it
            // the stub's id.
            controlStub.setInflatedId(View.NO_ID);

            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons switches
        // their visibility often; the other buttons only need this as their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (null != prev) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (null != next) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not force the RecyclerView to measure
        // itself again.
        recyclerView.setHasFixedSize(true);  // Set to true for fixed row size

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppResources.resolveDefault(this);
        }

        Intent startIntent;
        boolean startedFromNotification = false;
        boolean showingInfo = false;

        // Restores the info dialog state, title and refresh flags after recreation, so the dialog,
        // title and spinner come back as they were.
        if (savedInstanceState != null) {
            // Restore the state of the track info dialog and the controls.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a metadata fetch was interrupted; showingInfo then
            // becomes true, which forces a fresh playlist load below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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

            progressRunning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (getIntent() != null) {
            startIntent = getIntent();
            // The AutoPlayTrack extra is honoured only on first creation; after recreation it is
            // forced to -1, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra(
                "fromNotification", false);
        }

        // Start playing automatically when the activity is created for
        // the first time, but not when it was started from the
        // notification.
        autoPlayPending = (savedInstanceState == null &&
            !startedFromNotification);

        // When no background load is running, the resource arrays decide the path: an expandable
        // playlist is loaded by the manager service, and any other playlist is built right here.
        if (!Audio476144_PlaylistManager.isLoading(this)) {
            // The playlist loader is not running, so load or build the
            // playlist now.
            playlistExpandable = Playlist.fromResources(this,
                R.array.Audio476144_track_types,
                R.array.Audio476144_track_files);

            if (playlistExpandable) {
                // Load the existing playlist on the background thread
                // if one is present and it isn't too old. If expansion is
                // needed, the receiver for the background service
                // will do that.
                needRefresh = true;

                // A day is 86,400,000 ms, so a saved playlist younger than that may be reused; a
                // maximum age of zero is passed when the info dialog was showing, so a fresh load
                // is asked for.
                long cacheTime = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showingInfo) {
                    cacheTime = 0;
                }

                loadPlaylistIfStale(cacheTime);
            } else {
                // The playlist is built directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The expander fills a playlist from the track arrays, with shuffle and repeat
                // taken from preferences and the owning class name as owner. refreshList then
                // shows it and may consume a pending auto-play if the service is already bound.
                expander.playlistKey = "Audio476144/playlist_906522_714185_476144";
                expander = expander.withResources(this,
                    R.array.Audio476144_track_files,
                    R.array.Audio476144_track_titles,
                    R.array.Audio476144_track_descriptions,
                    R.array.Audio476144_track_types);
                expander.mode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When the loader is already running, the expandable flag is computed only on first
            // creation, because after recreation it came from the bundle. The spinner is shown if
            // an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(this,
                    R.array.Audio476144_track_types,
                    R.array.Audio476144_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio476144_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ads, if needed.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);

        // Keep track of the display rotation.
        Display display =
            ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // getDefaultDisplay can be null here, which leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Update the custom theme colors based on the "toolbar_theme"
        // attribute.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three local receivers; onStop reverses each step.
        // The null and flag guards stop the service from being bound twice and the receivers from
        // being registered twice.
        super.onStart();

        // Reads the player type from PodcastPreferences into streamType each time the activity
        // starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service so we can interact with it.
        if (!serviceBound && !serviceBinding) {
            // The flag is raised before binding because onServiceConnected arrives later, and
            // another onStart in between must not bind again.
            serviceBinding = true;

            Intent startAudioIntent = new Intent(
                "com.ixtavio.pro.pubgringtonesfree.audio.action.START", null,
                this, AudioService.class
            );

            startAudioIntent.putExtra(
                "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                0
            );

            // BIND_AUTO_CREATE creates the service if needed; the START action and the player type
            // extra ride on the binding intent.
            bindService(startAudioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create filters for the Audio Service.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service holds this playlist.
            IntentFilter filter = new IntentFilter(
                "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");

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

        // Create a filter for the SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService are received here; both actions are
            // accepted, and the receiver takes no action on either.
            IntentFilter filter = new IntentFilter(
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a filter for the PlaylistManager service.
        if (playlistManagerReceiver == null) {
            // All five playlist manager outcomes share one receiver, which dispatches on the
            // action string.
            IntentFilter filter = new IntentFilter(
                "com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bring the controls in line with the current state of the service.
        updateControls();
    }

    /**
     * The playlist object is placed in the manager's static slot before the SAVE intent is
     * started, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
            "com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.action.SAVE", null,
            this, Audio476144_PlaylistManager.class
        );

        savePlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476144_playlist.json"
        );

        Audio476144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: the playlist is expanded again
        // if the last status was EXPANDED, and reloaded if it was SAVED and is older than a day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio476144_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again and show the refresh spinner.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist has been saved, update it from storage,
                // but only if the data is more than a day old.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state every time the activity goes to the background,
        // not only when it finishes.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while a save is already running, so two saves do not overlap on the
        // same file.
        if (playlistExpandable && !Audio476144_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // If we have a background task attempting to synchronize
        // the cache with the visible UI, cancel it.
        if (cacheSyncTask != null) {
            // The sync task holds the activity and reads its services, so it is cancelled before
            // they are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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
        // These views are dropped so they are looked up again after a restart; updateControls
        // finds the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh spinner.
        hideRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise no value is written, and onCreate falls back to its default of 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        // A muted color of -1 means none was extracted, so the controls keep their current
        // background; the vibrant color goes to applyThemeColors, where -1 means derive the color
        // from the theme.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout picContainer = (LinearLayout)findViewById(R.id.music_controls);

            if (picContainer != null) {
                picContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * One Toast is reused and only its text changes, so quick repeated mode toggles update the
     * shown message instead of queueing a series of toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the flag is on, the share item is pinned to the toolbar with its icon; when it is
        // off, the item is removed from the menu.
        if (showInfoOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is stored for
        // the spinner. A spinner requested before the menu existed, shown by progressRunning, is
        // started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. For example, a stored repeat mode of
     * ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int subMenuIndex;

                shuffleMode = getShuffleMode();
                subMenuIndex = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(subMenuIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int subMenuIndex;

                repeatMode = getRepeatMode();
                subMenuIndex = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuIndex = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(subMenuIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Returning from the write-settings screen resumes the stored request only if the
        // permission is now granted and both pending fields are set; otherwise the pending fields
        // are cleared.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSIONS_REQUEST:
                // User may have returned here from the permission
                // panel. Check the permissions again and retry the
                // pending request if so.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                        permissionRequestArg != -1) {
                        saveWithPermission(permissionRequestCode, permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives "audio_event": the lower-cased activity type plus a suffix.
     */
    static private String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and its references dropped, so no callback arriving later can
        // show a dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    // Inflate a dialog.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Both OK and cancel clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds a new one; if no task is set, cancelling changes nothing.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    // Detect control buttons.
    @Override
    public void onClick(View source) {
        if (source != null) {
            switch (source.getId()) {
                // Play hands the service this playlist and starts at the playlist's current index,
                // or at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                            0);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, and no
                // playback starts.
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio476144.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            // Update the list contents.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio476144.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio476144.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            // Update the list contents.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio476144.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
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
                    break;

                default:
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the audio service's state, position, title and error broadcasts while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // The service is not playing this playlist right now.
                // We can ignore all of its broadcasts.
                return;
            }

            // Check for the appropriate broadcast message
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // The cache sync is restarted on every state change, so row states such as
                // playing, paused or streaming follow the service.
                startCacheSync();
                String playerStateStr;

                playerStateStr = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                    0);

                // valueOf needs the STATE extra to name a PlayerState constant; a missing or
                // unknown name throws instead of reaching the default branch.
                switch (AudioService.PlayerState.valueOf(playerStateStr)) {
                    case Preparing:

                        // Preparing resets the seek bar and time to zero and shows the pause
                        // button ahead of playback.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Show the Play button instead of the Pause button
                        updatePlayPauseButtons(false);

                        // Stop blinking the time label.
                        showTimeLabel();

                        // If no error message is showing, allow the title
                        // label to change state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole control set through updateControls, which also
                    // restarts the one-second progress updates.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);

                        // Stop blinking the time label.
                        showTimeLabel();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time label while playback is paused.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the seek bar of the currently-loaded track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED"
                .equals(action)) {
                int seekPosition;

                // The position extra uses the same units as the seek bar maximum, which
                // updateControls sets from getDuration, and it is formatted for the time label.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String currentText;

                currentText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the service is stopped, a real
                // title already on screen is blanked instead of being replaced.
                if (currentText == null || currentText.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // Don't change the playing title to something else
                    // once playback has stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentText = "";
                    }
                }

                setTrackTitle(currentText);
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");

                // An error message from the service takes the title line; a null message leaves
                // the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: it adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and hides the spinner after an expansion or an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlayback = false;

                if (audioService != null) {
                    // restartPlayback is decided against the old playlist before the field is
                    // replaced: the service gets the new copy when it had none or held a matching
                    // one.
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(
                            playlist
                        )) {
                        restartPlayback = true;
                    }
                }

                // Get the current repeat and shuffle modes from
                // preferences in case they have changed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio476144_PlaylistManager.getCurrentPlaylist();

                // The loaded playlist takes the shuffle and repeat modes from preferences, because
                // the saved file may carry older values.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service comes before refreshList, so the service's current
                    // track is carried into the loaded copy before the rows and any auto-play use
                    // it.
                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist is written back through the manager so the file keeps
                    // the current modes.
                    savePlaylist();

                    // When restartPlayback is true, audioService was non-null at the check, and
                    // nothing in between clears it.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Blink the time label if playback of this playlist
                    // is paused.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Read, expand, and save the playlist now.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Handled like a load, but without a save here, since expandPlaylist already asked
                // for SAVE_AFTER_EXPANDING; the spinner is hidden even when nothing was loaded.
                boolean restartPlayback = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(
                            playlist
                        )) {
                        restartPlayback = true;
                    }
                }

                // Get the current repeat and shuffle modes from
                // preferences in case they have changed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio476144_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a PlaylistStatus by name. Only an expansion
                // error needs the spinner hidden; load and save errors are left as they are.
                String statusStr = intent.getStringExtra(
                    "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;

                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without losing the service's place in it. If
     * the service holds a different playlist (neither isSameAs nor matches), the method returns
     * early and the service keeps what it has. Otherwise the service's current track is carried
     * over into the loaded copy. Its player state is copied across, and the loaded copy becomes
     * the service's playlist.
     */
    private void syncWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist skips reconciliation and simply receives the loaded copy
            // below.
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // isSameAs and matches are different tests. The current track is carried over
                // only when the lists are the same playlist but not equal.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // Find the service's current track in the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is reused if the loaded list holds the same item there;
                    // otherwise the item is searched for, then its URI. For example, service index
                    // 3 on track X, with X at index 5 in the loaded list, gives indexOf 5, so the
                    // loaded current index becomes 5.
                    if (index == -1 || !AudioItem.isSame(loaded.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOf(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied even when no index was carried over, so the
                // rows show the right playing or paused state.
                loaded.playerState = audioService.getPlayerState();
            }

            // The start position is reset to zero whenever the service gets a new playlist here.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs the checks in order: external storage mounted, playlist present, index valid, item not
     * a live stream, and a ringtone only on a phone. Then it starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Each failure is reported with a
     * toast, and the service's result comes back as a broadcast.
     */
    private void setRingtone(int selected, int type) {
        // Android-specific way to check if the SD card is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String err = null;

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(selected)) {
                    item = playlist.getItem(selected);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        err = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        err = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);

                        svc.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                } else {
                    err = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio476144.this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)
            );

            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other value
     * throws IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The parameter shadows the fallbackColor field and only the parameter is read. -1 derives the
     * active color from the toolbar_theme attribute; any other value is used as is. The inactive
     * color is the theme's contrast blend, or equals the active color when the theme cannot be
     * resolved.
     */
    private void applyThemeColors(int fallbackColor) {
        // Derive the active color from the toolbar theme unless a
        // color was given.
        if (fallbackColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.readColor(
                    ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            activeColor = fallbackColor;
        }

        // Set a theme-dependent blend of the active color for the
        // inactive indicators.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.contrastColor(
                ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active color for their current modes.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // The info dialog shows its title, or a placeholder when it is empty. Each optional
        // section (artist, album, year, station info, description) shows its heading, divider and
        // text only when its field is non-empty, and is hidden otherwise.
        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted because the new description text is not
                                // laid out yet; running after layout lets scrollTo reach the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == TRACK_INFO_PROGRESS_DIALOG) {
            // Chooses how to fetch details. Live items fetch the station page when hasNewHtml
            // reports a new URI and otherwise show empty info. Local assets use AssetMetadataTask,
            // and all other items use RemoteMetadataTask. Each path ends by replacing the progress
            // dialog.
            final AudioItem stationItem = pendingTrackItem;

            if (stationItem != null) {
                if (stationItem.source.isLive()) {
                    if (hasNewHtml(stationItem.uri)) {
                        pendingTrackItem = stationItem;

                        HtmlFetchTask.ResponseCallback streamCallback = new HtmlFetchTask.ResponseCallback() {
                            @Override
                            public void onResponseReady(ShoutcastInfo info) {
                                // Success and error both go to showTrackInfo, so the progress
                                // dialog is replaced in either case; an error just leaves the
                                // station section empty.
                                showTrackInfo(stationItem, info);
                            }

                            @Override
                            public void onResponseError(int errorCode) {
                                showTrackInfo(stationItem, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask streamInfoTask = new HtmlFetchTask(streamCallback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(stationItem.uri);
                        return;
                    }

                    showTrackInfo(stationItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = stationItem;

                MediaMetadataTaskCallback metadataCallback = new MediaMetadataTaskCallback() {
                    @Override
                    public void onMetadataReceived(final String title, final String artist,
                                                final String album, final String year, String description) {
                        // The task references are cleared at once, before the UI work is posted,
                        // so a cancel arriving in between finds nothing to cancel.
                        metadataTask = null;
                        pendingTrackItem = null;
                        // The task reports from its background thread: the dialogs are switched
                        // on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                        // An empty metadata title falls back to the playlist item's title; the
                        // station section is cleared because file metadata has none.
                        trackInfoTitle = (title != null && title.length() > 0) ?
                            title : stationItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = stationItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }

                    @Override
                    public void onIOException(IOException e) {
                        // A read failure shows the info dialog without station info, so the
                        // progress dialog does not hang.
                        showTrackInfo(stationItem, ShoutcastInfo.empty());
                    }
                };

                if (stationItem.isLocal()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    metadataTask = assetTask;

                    try {
                        String uriStr = stationItem.uri;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            uriStr = folder + "/" + uriStr;
                        }

                        // openFd throws IOException for a missing asset and for an asset stored
                        // compressed; both cases land in the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(uriStr);
                        assetTask.execute(afd);
                        return;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        // On failure the task is cleared and the empty-info dialog is shown from
                        // the handler, matching the asynchronous paths.
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(stationItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live nor local assets are read remotely by URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                metadataTask = remoteTask;
                remoteTask.execute(stationItem.uri);
                return;
            }

            // With no pending item, for example when no item was restored, the progress dialog is
            // just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastHtml; while lastHtml is null, any
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks the path that getCachePath
     * builds for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem stationItem,
                               final ShoutcastInfo metadata) {
        // Task references are cleared on the calling thread, which may be a background thread; the
        // dialog work is posted to the handler.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";
                    String newline = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity as the "no data" value.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String shoutcastTitle = metadata.getStationName();

                        // With a station name, the title becomes the item title, a blank line, and
                        // the station name; with an empty name, only the item title is shown.
                        trackInfoTitle = (shoutcastTitle.length() > 0) ?
                            stationItem.title + newline + newline +
                                shoutcastTitle : stationItem.title;

                        // The station section lists, one per line: online or offline, current and
                        // total listeners, peak, maximum, and bitrate, each from its own format
                        // resource.
                        shoutcastInfo = getString((metadata.online != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.totalListeners);

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    } else {
                        trackInfoTitle = stationItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared, because station info replaces them; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = stationItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(stationItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint. SHUFFLE only switches to the active
     * tint and keeps the icon as it is. Any other value restores the icon with the inactive tint
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int drawableId;
        int tint;
        ImageButton shuffleIndicator;

        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Set the shuffle indicator based on the current mode.
            drawableId = R.drawable.ic_shuffle_black_24dp;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(drawableId));
                    tint = inactiveColor;
                    break;

                case SHUFFLE:
                    tint = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(drawableId));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it when switching on, then does the
     * same for the service's playlist. The mode is stored in preferences under PLAYLIST_MODE as
     * the enum name, which getShuffleMode reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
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

            // Shuffle the service's playlist too unless it holds the
            // same items as ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Store the setting so it persists across restarts.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode can read it again.
                editor.commit();
            }
        }

        // Finally, display a toast to inform the user that order has
        // either been set to shuffle or to sequential.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the repeat icon in the active color; the last setColorFilter
     * decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the service, the playlist and the indicator, then stored under
     * REPEAT_MODE as the enum name. A null toast text, as from the menu items, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store the setting so it persists across restarts.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Finally, display a toast to inform the user that repetition
        // has been turned either on or off.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String nowPlaying;

        switch (item.getItemId()) {
            // The list position is saved before the playlist is expanded again, so refreshList can
            // scroll back after the new playlist arrives.
            case R.id.refresh:
                // Save the current position in the list.
                savePlaybackState();
                expandPlaylist();

                // Log an event for the audio item.
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The share text prefers the service's current title, unless it is the no_track text,
            // with the URI added for remote items. Without a track it uses the playlist's current
            // item, and as a last resort the listening_to string with the label from AppResources.
            case R.id.share:
                nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String t;

                    t = audioService.getTrackTitle();

                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, t);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                        R.string.listening_to,
                        AppResources.getLabel(this, fallbackColor)
                    );
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio476144.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the base class, and false is returned only when the base
        // class also declines.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The REPEAT_MODE value is the stored enum name, with OFF as the default, and valueOf throws
     * for an unknown name. The fallback chain (playlist, then service, then OFF) applies only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Get the repeat mode from preferences and convert it to an enum.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        // If the preferences don't exist, use the playlist's mode,
        // the audio service's mode or OFF (in order).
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
     * Same scheme as getRepeatMode: PLAYLIST_MODE holds the enum name with SEQUENTIAL as the
     * default, and the fallback chain is used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Get the shuffle mode from preferences and convert it to an enum.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        // If the preferences don't exist, use the playlist's mode,
        // the audio service's mode or SEQUENTIAL (in order).
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, scrolls to the position
     * savePlaybackState stored, and consumes pending auto-play once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // If the view doesn't have an adapter, create one. Otherwise,
        // update its contents.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,
                this, playlist,
                R.layout.audio_list_row_audio476144
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int pos;

            pos = prefs.getInt(PLAYER_STATE_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // Play the requested track if the service is idle, or if it
            // is paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                boolean mediaIdle = !audioService.isActive();
                boolean playerPaused = audioService.isPaused();
                boolean samePausedList = false;

                // Check if the paused playlist is this one.
                if (playerPaused) {
                    samePausedList = playlistLoaded;
                }

                // Auto-play starts only when the service is idle, or when it is paused on another
                // playlist. For example, if it is paused on this list, samePausedList is true and
                // nothing starts, so the user's paused place is kept.
                if (mediaIdle || (playerPaused && !samePausedList)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared whether or not it played, and autoPlayPending is
                // cleared below for both branches.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                boolean mediaIdle = !audioService.isActive();
                boolean playerPaused = audioService.isPaused();
                boolean samePausedList = false;

                // Check if the paused playlist is this one.
                if (playerPaused) {
                    samePausedList = playlistLoaded;
                }

                if (mediaIdle || (playerPaused && !samePausedList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Tests only that the service's playlist matches this one; it says nothing about whether audio
     * is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again each time. With no service, or a service on another playlist, it
     * shows an idle state: disabled, zeroed, with the no_track title. Otherwise it mirrors the
     * service's duration, position and title, installs the seek listener, and sets the play or
     * pause button.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Show how far the track has played so far.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when no view is cached yet
                    // or the title shown is missing or no_track, so an error or status line is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String positionText = "0:00";

                    // A position of -1 means unknown and shows as zero; any other value sets both
                    // the bar and the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";

                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(durationText);

                    // Keep the seek bar updated during playback every second.
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressUpdater keeps rescheduling
                        // itself while playback continues.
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
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek the service; updates set in code also call
                        // onProgressChanged, with fromUser false, and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying;

                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this playlist; in every other
        // case the play button shows, so exactly one of the two is visible.
        boolean canPlay = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; until the layout holds it, the call does nothing.
     */
    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so later no_track comparisons see
     * the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Updates the seek bar every second while playback is active.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops when the service is gone or the seek bar was cleared by onStop, and
            // it reschedules only while isPlaying stays true.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Show 0:00 for an unknown position.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // If playback is active, repeat at one second intervals.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Selects the row in the playlist, reads the item through the adapter, and, when both the item
     * and the service exist, sends the play action with the index. The title view is dropped so it
     * is looked up again. Without a binding, it binds with the same intent so the connection
     * callback refreshes the controls; otherwise it refreshes them at once.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) playlistAdapter.getItem(which);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", which);
            startService(intent);

            // Force the UI to reinitialize the track title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Places a fresh expander-built playlist in the manager's static slot, then starts EXPAND with
     * the four resource ids, the file name and a save-after flag. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
            "com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio476144_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistKey = "Audio476144/playlist_906522_714185_476144";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        Audio476144_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio476144_track_files
        );
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio476144_track_titles
        );
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio476144_track_descriptions
        );
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio476144_track_types
        );
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476144_playlist.json"
        );
        expandPlaylistIntent.putExtra(
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(expandPlaylistIntent);
        showRefreshSpinner();
    }

    /**
     * With a refresh item present, its action view is expanded and nothing is deferred. Without
     * one, progressRunning stays true, so onCreateOptionsMenu can show the spinner once the menu
     * exists.
     */
    private void showRefreshSpinner() {
        // Without a menu item yet, remember to show the spinner once
        // the menu is created.
        boolean processing = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            processing = false;
        }

        progressRunning = processing;
    }

    /**
     * Clears the deferred flag even without a menu item, so a later menu creation does not show a
     * stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible, plus the
     * playlist's player state name and current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PLAYER_STATE_LIST_POSITION, firstVisibleItem);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_SAVED, playlist.playerState.name());
                        editor.putInt(PLAYER_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Counts as a phone unless telephony reports PHONE_TYPE_NONE; a device with no telephony
     * service object is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time label has been looked up. It stops the timer and forces the label
     * visible, so a tick that hid it does not leave it hidden.
     */
    private void showTimeLabel() {
        // Stop blinking and keep the time visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads the playlist and
        // services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the cache settings and
     * the service's live state, reading the activity's fields from the worker thread and checking
     * for cancellation between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio476144 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean processed = false;
            Playlist p;

            p = playlist;

            // Without a playlist or a bound cache service, nothing is processed and false is
            // returned.
            if (p != null && activity.audioCacheService != null) {
                AudioCacheService cacheService;
                AudioItem serviceItem, trackItem;
                boolean sameTrack;
                boolean keepCached;
                boolean autoDownload;
                int count, i;

                // The keep-cached and auto-download settings are read once per pass, so every row
                // in the pass uses the same values.
                keepCached = CacheSettings.isKeepCached();
                autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean selectedTrack;

                    // When the service is on another playlist, each row is compared against
                    // AudioItem.empty(), so no row is treated as the service's current track.
                    selectedTrack = playlist.matches(audioService.getPlaylist());

                    if (selectedTrack) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    for (count = playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
                        String uri;
                        CacheItem cacheItem;
                        cacheService = activity.audioCacheService;

                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            uri = trackItem.uri;
                            sameTrack = trackItem.isSameTrack(serviceItem);
                            if (cacheService.isTracked(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);

                                // A kept entry loses its kept flag unless keeping is enabled and
                                // the file still exists. A downloaded entry that is not kept
                                // becomes kept when both hold; otherwise its state is reset to
                                // NONE.
                                if (cacheItem.kept) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.path))) {
                                        cacheService.setKept(uri, false);
                                        processed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.cachedFileExists(cacheItem.path)) {
                                            cacheService.setKept(uri, true);
                                        } else {
                                            cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        processed = true;
                                    }
                                }

                                CacheItem.CacheState status;
                                status = cacheItem.state;

                                // With auto-download on, rows still queued are enqueued again, if
                                // they are downloadable and not live.
                                if (autoDownload &&
                                    status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable()
                                        && !trackItem.source.isLive()) {
                                        cacheService.enqueueDownload(
                                            trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!selectedTrack || !sameTrack)) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track on this playlist.
                                    cacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    processed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while audio
                            // plays, and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (selectedTrack && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    processed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    processed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the kept and downloaded reconciliation
                    // runs; there are no playing states to correct.
                    for (count = playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
                        String uri;
                        CacheItem cacheItem;
                        cacheService = activity.audioCacheService;

                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            uri = trackItem.uri;
                            if (cacheService.isTracked(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.kept) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.path))) {
                                        cacheService.setKept(uri, false);
                                        processed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.cachedFileExists(cacheItem.path)) {
                                            cacheService.setKept(uri, true);
                                        } else {
                                            cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        processed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed and the list needs a
            // redraw.
            return new Boolean(processed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean success;

            success = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (success && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
