/*
 * Activity that lists audio tracks, drives playback through a bound AudioService, and lets the
 * user save a track as a ringtone, notification or alarm sound, share it, view its metadata or
 * manage its cached copy. The track list is built either directly from resource arrays or by a
 * playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts to PlaylistManagerReceiver. Whenever the service connects or a playlist
 * arrives, the activity's playlist and the service's playlist are reconciled so that both point at
 * the same current track. Player state then returns through AudioServiceReceiver broadcasts into
 * the seek bar, the time labels and the play/pause buttons. Services are bound and receivers
 * registered in onStart and released in onStop, while a background CacheSyncTask aligns cache
 * entries with files on disk and with what is playing.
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

public class Audio476120 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A single Toast reused by showToast, so a new message replaces the text already on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Set when the player connection binds and cleared in onDestroy. Binding is asynchronous, so
     * almost every playback path null-checks this before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service. When it is null, the context-menu cache actions fall back to starting
     * the service with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is true from the bind
     * request until onStop, which keeps onStart from issuing a second bindService while the first
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound = false;
    /**
     * Feature switches for the track context menu. Each is checked when the menu is built and
     * again when an item is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = true;

    private static boolean enabled = true;
    /**
     * Last text written to the track-title view. It is saved in the instance bundle so the title
     * survives recreation, and it is compared with the no-track placeholder to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Runs while playback is paused and flips the current-time label between visible and invisible
     * on each tick. blinkVisible holds the visibility for the next tick, and stopBlinking puts the
     * label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It is read
     * only on a fresh launch and cleared after the first attempt to play it, whether or not
     * playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingTrack carry a save request
     * across the permission dialogs and the system settings screen. Both return to -1 when the
     * request completes, is refused or is cancelled.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stays -1 until onCreate resolves a default; the share paths use it for the app-label
     * fallback text.
     */
    int appTitleRes = -1;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when the two
     * match, or by the playlist the manager loads or expands.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    /**
     * Called on the main thread once AudioService binds. The order matters: the UI is refreshed
     * first, then the two playlists are reconciled, and only then is auto-play attempted, so
     * playTrack sees the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes a reference to the service. The result may be null, and the
            // checks below tolerate that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused session of this playlist resumes the blinking time label immediately after
            // a rebind.
            if ((audioService != null) && (isPlayingPlaylist())
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, the
                // service's instance is adopted so the current index and player state are shared
                // rather than copied. Otherwise our playlist is handed to the service. In both
                // cases the start position and auto-play are reset, so the service does not begin
                // playing on its own.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null)
                            pa.setPlaylist(svcPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play happens only when the service is idle, or when it is paused on a
                // different playlist; it never interrupts active playback. Example: if the service
                // is paused on this same playlist, isPaused is true but matches is also true, so
                // canAutoPlay is false.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index takes precedence over the generic start-at-zero request.
                // Both flags are cleared afterwards, so a later reconnect does not trigger
                // playback again.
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

            // Icons are redrawn from the stored modes because the controls may have been built
            // before the service was available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps whatever reference it held.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is pointed at the shared cache file and this activity's own
     * cache file is merged into it. A CacheSyncTask then starts, so the list rows reflect the
     * current cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476120_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds share text from the item's title followed, in parentheses, by whichever of artist,
     * album and year are non-empty, separated by commas; remote items also get their URI appended.
     * Example: title "Intro", artist "Band", no album, year "1999" on a remote item with URI u
     * gives "Intro (Band, 1999) u". With an empty title only the URI is used. The result is always
     * wrapped in the listening_to template, and a null item yields the template with an empty
     * argument.
     */
    private String formatNowPlaying(AudioItem item) {
        String npText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra = extra + artist;
                        if (hasAlbum)
                            extra = extra + ", " + album;
                        if (hasYear)
                            extra = extra + ", " + year;
                    } else {
                        if (hasAlbum) {
                            extra = extra + album;
                            if (hasYear)
                                extra = extra + ", " + year;
                        } else if (hasYear) {
                            extra = extra + year;
                        }
                    }
                    extra = extra + ")";
                    title = extra;
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title = title + ' ';
                    title = title + item.uri;
                }
                npText = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    npText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, npText);
    }

    /**
     * Second step of saving a track as a sound; it needs write-external-storage permission. If the
     * permission is already granted, the track is saved at once, with menu types 1, 2 and 3 mapped
     * to RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Otherwise
     * the permission is requested, preceded by a rationale dialog when the system asks for one.
     */
    private void requestStorageThenSave(int type, int track)
    {
        // Stored before any dialog appears, because the permission callbacks and dialog callbacks
        // arrive later and can only see these fields.
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu type, so
                                        // onRequestPermissionsResult can apply the same type
                                        // mapping when the answer arrives.
                                        ActivityCompat.requestPermissions(Audio476120.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than positive, including negative,
                                        // abandons the pending save.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly, again using the
                // menu type as the request code.
                ActivityCompat.requestPermissions(Audio476120.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 save nothing, but they still clear the pending fields below.
            switch (type) {
                case 1:
                    saveAsSoundType(track, 1);
                    break;
                case 2:
                    saveAsSoundType(track, 2);
                    break;
                case 3:
                    saveAsSoundType(track, 4);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is younger than maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.action.LOAD", null, this, Audio476120_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476120_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * State of the track-info dialog (id 2). Each field is written to the instance bundle, so the
     * dialog reopens with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. It is restored
     * from the bundle, so a fetch interrupted by recreation starts again in onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled from the progress dialog's cancel listener and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A live item whose URI equals this value skips the network fetch in onPrepareDialog. The
     * value is saved in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Callback target for the live-stream fetch; it may run off the main thread, so all dialog
     * work is posted to the handler. It closes the progress dialog, fills the info fields from the
     * item and from the stream info when present, and then opens dialog 2. Artist, album and year
     * are blanked because the stream info supplies none of them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String scText = "";
                    // Without stream info, the title is the item's title alone and the stream
                    // section stays empty, which makes onPrepareDialog hide it.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        // The station name goes below the title after a blank line. The stats text
                        // is built from localized templates, one line each: status, current/total
                        // listeners, peak, max and bitrate.
                        String nl = System.getProperty("line.separator");

                        String extra = info.getStationName();
                        if (extra.length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getStationName();
                        else
                            trackInfoTitle = item.title;

                        scText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        scText = scText + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        scText = scText + nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        scText = scText + nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        scText = scText + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = scText;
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

    /**
     * Shuffle on tints the button with the accent colour. Sequential, or any other mode, resets
     * the icon and tints it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, redraws the icon,
     * persists the mode under PLAYLIST_MODE and shows a toast when a message is given. The local
     * list is shuffled first; the service list is shuffled separately only when isSameAs reports
     * that it differs from the local list, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist != null ? !svcPlaylist.isSameAs(playlist) : true))
                svcPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk synchronously on the calling thread, and the next
                // getShuffleMode call reads the mode back from these prefs.
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat-one uses the repeat-one drawable in the accent colour, repeat-all the plain repeat
     * drawable in the accent colour, and off the plain drawable in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode into the service and the local playlist, redraws the icon, persists the mode
     * under REPEAT_MODE and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The pause button is shown only when forPause is true and this playlist is the one the
     * service plays; in every other case the play button is shown. Example: forPause true while
     * the service plays another playlist still shows play. Both buttons are looked up once and
     * cached in fields.
     */
    private void updatePlayPauseButtons(boolean forPause) {
        boolean pauseForStop = false;
        if (forPause)
            pauseForStop = isPlayingPlaylist();

        ImageButton play = playButton;
        if (play == null) {
            play = playButton = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setVisibility(pauseForStop ? View.GONE : View.VISIBLE);
        }
        ImageButton pause = pauseButton;
        if (pause == null) {
            pause = pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null)
            pause.setVisibility(pauseForStop ? View.VISIBLE : View.GONE);
    }

    /**
     * True when a URI exists and differs from the one recorded as bad; a null URI is never
     * fetched.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * First step of saving a sound where writing system settings needs a grant. A dialog explains
     * the request, then the system settings screen for this package opens with request code 50,
     * and onActivityResult resumes the pending save if the grant was given.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent openSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                openSettings.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                startActivityForResult(openSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476120_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Seek bar for the current track. It is looked up again on each updatePlayerUi call and nulled
     * in onStop, which also stops progressRunnable from touching it.
     */
    private SeekBar progressBar;

    /**
     * Return from the write-settings screen (request 50). The result code is not used;
     * canWriteSettings is checked directly, and the save resumes only when both pending values are
     * still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        requestStorageThenSave(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The expander is handed over through the manager's static current-playlist slot
     * before the service starts, because the intent carries only resource ids and the file name.
     * The result arrives as PLAYLIST_EXPANDED, and the refresh action shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476120_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // This is the same key onCreate uses when it builds the playlist from resources, so both
        // paths describe the same playlist.
        expander.playlistKey = "Audio476120/playlist_906522_714185_476120";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.owner = getClass().getName();
        Audio476120_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476120_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476120_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476120_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476120_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476120_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and otherwise swapping
     * the playlist into the existing one. It then restores the scroll position saved by
     * savePlaybackState and applies the same one-shot auto-play rule as onServiceConnected. If
     * either the playlist or the service is missing, the auto-play flags stay set for a later
     * call.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        PlaylistAdapter playlistAdapter = null;

        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476120);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // getPreferences(0) opens a file private to this activity, separate from the settings
        // prefs that hold shuffle and repeat.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingSelectedPlaylist = playlist.matches(audioService.getPlaylist());

                if (!audioService.isActive()
                        || (audioService.isPaused() && !playingSelectedPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playingSelectedPlaylist = playlist.matches(audioService.getPlaylist());

                if (!audioService.isActive()
                        || (audioService.isPaused() && !playingSelectedPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
    }

    /**
     * Preferences normally decide the mode, and a missing key yields OFF. The playlist and service
     * fallbacks run only when the prefs object is null. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSettingsPrefs();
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
     * Cached play and pause buttons, filled in onCreate or lazily by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the current playlist to the service and asks it to start at the
                // playlist's current index, or at 0 when there is no playlist; the player-type
                // extra is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If this playlist is playing, the service moves to the previous track. Otherwise
                // only the local cursor moves and the list is redrawn to show the new selection;
                // nothing is played.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Mirror of prev: the service advances when this playlist is playing, otherwise
                // the local cursor advances with reason MANUAL.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than sequential counts as on, so the toggle switches it back
                    // to sequential.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to one track, one track to all tracks, and all tracks back to
                    // OFF, with a toast at each step.
                    Playlist.RepeatMode curRepeat = getRepeatMode();
                    switch (curRepeat) {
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
                    break;
            }
        }
    }

    /**
     * Context-menu items encode the action in the group id and the track position in the item id,
     * as onCreateItemContextMenu sets them up. Group 0 goes to the base class. Paths that break
     * out of the switch still reach the final return true, so a disabled feature or a missing item
     * consumes the selection without effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();

        if (which != -1) {
            int saveType;

            switch (item.getGroupId()) {
                case 0: // app menu
                    return super.onContextItemSelected(item);

                // Ringtone, notification and alarm share one flow: the write-settings grant first
                // if needed, then the storage permission, then saveAsSoundType.
                case 1: // ringtone
                    if (!canSetRingtone)
                        break;

                    saveType = 1;
                    if (canWriteSettings()) {
                        requestStorageThenSave(saveType, which);
                    } else {
                        requestWriteSettings(saveType, which);
                    }

                    return true;

                case 2: // notification
                    if (!canSetNotification)
                        break;

                    saveType = 2;
                    if (canWriteSettings()) {
                        requestStorageThenSave(saveType, which);
                    } else {
                        requestWriteSettings(saveType, which);
                    }

                    return true;

                case 3: // alarm
                    if (!canSetAlarm)
                        break;

                    saveType = 3;
                    if (canWriteSettings()) {
                        requestStorageThenSave(saveType, which);
                    } else {
                        requestWriteSettings(saveType, which);
                    }

                    return true;

                // Builds the same kind of share text as the toolbar action, but for the
                // long-pressed track, falling back to the app label when the text is empty.
                case 4: // share
                {
                    if (!canShare)
                        break;

                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item_msg = playlist.getItem(which);
                        if (item_msg != null) {
                            String msg = formatNowPlaying(item_msg);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppResources.getLabel(this, appTitleRes));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

                case 6: // view track info
                    if (playlist != null) {
                        AudioItem item_ti = playlist.getItem(which);
                        if (item_ti != null) {
                            // Both branches store the item and open the progress dialog; its
                            // onPrepareDialog chooses between the live-stream fetch and the file
                            // metadata fetch.
                            if (item_ti.source.isLive()) {
                                trackInfoItem = item_ti;
                                showDialog(3);

                            } else {
                                trackInfoItem = item_ti;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Downloads the track and starts playing it once it is cached. A PendingIntent to
                // AudioService carries the track index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the playlist JSON, so the service can be
                // started later without this activity.
                case 11: // cache file
                    if (playlist == null)
                        break;
                    else {
                        AudioItem ci = playlist.getItem(which);

                        // can only cache some http:// and https:// URLs
                        if ((ci == null) || (!ci.isDownloadable()) || (ci.source.isLive()))
                            break;
                        else {
                            // A fresh request code is used for each PendingIntent because intents
                            // that differ only in their extras would otherwise resolve to the same
                            // PendingIntent.
                            int reqCode_AutoPlay = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = ci.title;

                            Intent launchIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null,
                                    Audio476120.this, AudioService.class);
                            launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", which);
                            launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476120_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio476120_PlaylistManager.createLoadIntent(Audio476120.this, "Audio476120_playlist.json");
                            launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio476120.this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(Audio476120.this,
                                    reqCode_AutoPlay, launchIntent, 0);

                            if (playIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with the auto-play extras starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(ci.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", ci.uri);
                                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(Audio476120.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                        }
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Plain download with no auto-play, going directly through the bound service or
                // via an intent otherwise.
                case 12: // download file
                    if (playlist == null)
                        break;
                    else {
                        AudioItem ci = playlist.getItem(which);

                        // can only download some http:// and https:// URLs
                        if ((ci == null) || (!ci.isDownloadable()) || (ci.source.isLive()))
                            break;
                        else {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(ci.uri);
                            } else {
                                Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", ci.uri);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                case 13: // remove from cache
                    // Cancelling works only through a bound cache service; without a binding the
                    // selection is consumed with no effect.
                    if ((playlist == null) || (cacheService == null)) {
                        break;
                    } else {
                        AudioItem ci = playlist.getItem(which);
                        if (ci != null) {
                            cacheService.cancelDownload(ci.uri);
                            return true;
                        }
                    }
                    break;

                // Both play actions behave like a row tap: playTrack at the chosen position.
                case 14: // play offline file
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 15: // play audio file
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause acts only when this playlist is the one playing and the chosen row is its
                // current track; otherwise it falls through and is consumed with no effect.
                case 16: // pause audio file
                    if (audioService == null) {
                        break;
                    } else {
                        if (playlist == null)
                            break;
                        boolean isCurrent_1 = (playlist.matches(audioService.getPlaylist()));
                        if (isCurrent_1 && playlist.getCurrentIndex() == which) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Same guard as pause, but sends the stop action.
                case 17: // stop audio file
                    if (audioService == null) {
                        break;
                    } else {
                        if (playlist == null)
                            break;
                        boolean isCurrent_1 = (playlist.matches(audioService.getPlaylist()));
                        if (isCurrent_1 && playlist.getCurrentIndex() == which) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // If the chosen row is the current track of this playing playlist, the service
                // seeks to 0 and the stored cache progress is reset. For any other row only the
                // stored progress is reset, which needs a bound cache service. The list redraws
                // whenever something changed.
                case 18: // rewind to start
                    if ((audioService == null) || (playlist == null))
                        break;

                    else {
                        boolean changedTracks = false;

                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()));
                        if (isCurrent && playlist.getCurrentIndex() == which) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            changedTracks = true;

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(which), 0);
                                changedTracks = true;
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(which), 0);
                                changedTracks = true;
                            }
                        }

                        if (changedTracks) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track, directly through the bound service or via
                // a DELETE intent.
                case 19: // delete file
                    if (playlist == null)
                        break;
                    else {
                        AudioItem ci = playlist.getItem(which);

                        if (ci != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(ci.uri);
                            } else {
                                Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", ci.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into the stub, wires click listeners and the list, restores dialog,
     * title and refresh state from the bundle, and decides on auto-play. It then obtains the
     * playlist: while the manager is idle, expandable playlists are loaded from the saved JSON and
     * others are built from the resource arrays; while the manager is busy, the activity waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476120_activity_title);

        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            vs.setInflatedId(View.NO_ID);
            final View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // recyclerView is dereferenced without a null check here and in several later methods, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppResources.resolveDefault(this);
        }

        boolean shownForSaveState = false;

        // Either a visible info dialog or an interrupted fetch sets shownForSaveState, which later
        // picks a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    shownForSaveState = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                shownForSaveState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean loadingFromNotification = false;
        if (intent != null) {
            // An explicit auto-play track is honoured only on a fresh launch; a recreated activity
            // never auto-plays.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;
        // A launch from the notification does not auto-play, so returning to the player does not
        // restart a track.
        if ((savedInstanceState == null) && (!loadingFromNotification)) {
            autoPlayOnStart = true;
        }

        // True while a manager job is running; its broadcast will then supply the playlist.
        boolean expandable = Audio476120_PlaylistManager.isLoadingOrExpanding(this);
        if (!expandable) {
            // Decides from the type and file arrays whether the playlist is expandable. Expandable
            // playlists go through the manager; the rest are built here synchronously and shown at
            // once.
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476120_track_types, R.array.Audio476120_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (one day) old is accepted on a normal start,
                // while 0 is passed when the info dialog is being restored.
                loadPlaylist((!showingTrackInfo && !shownForSaveState) ? 86400000L : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476120/playlist_906522_714185_476120";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio476120_track_files,
                        R.array.Audio476120_track_titles,
                        R.array.Audio476120_track_descriptions,
                        R.array.Audio476120_track_types);
                loadedExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.owner = getClass().getName();
                playlist = loadedExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(this, R.array.Audio476120_track_types, R.array.Audio476120_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio476120_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdContainer);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its fields are filled in onPrepareDialog. Dialog 3 is an
     * indeterminate wait dialog whose cancel stops the fetch task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: { // Shoutcast or HTML metadata popup

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag means onSaveInstanceState no longer marks the dialog
                        // for restoring.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
            }
            break;

            case 3: { // wait for track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task exists; with no task the dialog is dismissed and
                        // trackInfoItem is left as it was.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is either shown as a toolbar icon or removed. The refresh item is kept only
     * when needRefreshAction is set, and a showRefreshAction call made before the menu existed is
     * replayed here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdContainer);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending metadata fetch and drops the service reference; unbinding happens
        // earlier, in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio476120.this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;

            // The list position is saved before the playlist is rebuilt, so refreshTrackList can
            // scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                consumed = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This action always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Share text comes first from the service's current title, unless it equals the
            // no-track placeholder, with the URI appended for remote items. Without a service
            // track, the playlist's current item is formatted instead, and an empty result falls
            // back to the app label.
            case R.id.share:
                String msg = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String npText = audioService.getTrackTitle();
                    if ((npText != null) && (npText.length() > 0) && (!npText.equals(getString(R.string.no_track))))
                        msg = getString(R.string.listening_to, npText);
                    AudioItem item_ti = audioService.getCurrentItem();
                    if ((item_ti != null) && (item_ti.isRemote())) {
                        if (msg.length() > 0)
                            msg = msg + ' ';
                        msg = msg + item_ti.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item_np = playlist.getCurrentItem();
                        msg = formatNowPlaying(item_np);
                    }
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppResources.getLabel(this, appTitleRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                consumed = true;
                break;

            // The shuffle items leave consumed false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act and are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            default:
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private boolean autoPlayOnStart = false;

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground, and
     * resets retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is about to show, including when it is shown again after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info dialog
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when the text is non-empty; otherwise all three are
                // hidden, so the dialog closes up around missing fields.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is restored in a posted runnable so it runs after
                                // layout, when the ScrollView has content to scroll.
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Starts the fetch for trackInfoItem. Live items fetch stream info over HTTP unless
            // their URI was marked bad, in which case info is shown without stream data. Other
            // items read metadata from an asset descriptor when local, or from the URL otherwise.
            // Every outcome removes dialog 3 on the main thread.
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final HtmlFetchTask.ResponseCallback callback = new HtmlFetchTask.ResponseCallback() {
                                @Override
                                public void onResponseReady(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onResponseError(int errorCode) {
                                    infoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            infoTask = new HtmlFetchTask(callback);
                            ((HtmlFetchTask) infoTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final MediaMetadataTaskCallback callback = new MediaMetadataTaskCallback() {
                            @Override
                            public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = (description != null && description.length() > 0) ? description : item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onIOException(IOException e) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isLocal()) {
                            infoTask = new AssetMetadataTask(callback);
                            try {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" open the asset
                                // "audio/a.mp3"; an empty or null folder uses the URI alone.
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }

                                ((AssetMetadataTask) infoTask).execute(getAssets().openFd(path));
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the progress dialog is dismissed
                                // and no info is shown.
                                ioe.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio476120.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new RemoteMetadataTask(callback);
                            ((RemoteMetadataTask) infoTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the dialog is removed in a posted runnable, because
                    // it is still being prepared for display during this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sm = menu.findItem(R.id.shuffle_mode);
        if (sm != null) {
            SubMenu shuffleMenu = sm.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem rm = menu.findItem(R.id.repeat_mode);
        if (rm != null) {
            SubMenu repeatMenu = rm.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the save types from requestStorageThenSave, with the same 1, 2, 3 to
     * 1, 2, 4 mapping. A refusal saves nothing. The pending fields are cleared in every case,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSoundType(pendingTrack, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSoundType(pendingTrack, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSoundType(pendingTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * When the activity comes back from being stopped with an expandable playlist, the manager's
     * status is consulted again: EXPANDED triggers a new expansion, SAVED reloads with a one-day
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio476120_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the dialog shows; otherwise
     * the key is not written and onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action and player type 0, binds the cache service,
     * and registers three local receivers. Null checks prevent a second registration.
     * updatePlayerUi runs now with whatever service state exists, and again when the player binds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds both services and unregisters the receivers. Cached views are dropped so the
     * next start looks them up again, and the refresh progress is collapsed with its pending flag
     * cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio476120_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkerColor) {
        // -1 means no swatch colour, so the controls background is left alone; applyThemeColors
        // still runs, and there -1 means reading the accent from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null)
                ml.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, meaning no row, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Polls the playback position once a second while the service is playing and stops
     * rescheduling itself as soon as it is not. It does nothing once audioService or progressBar
     * is null, as after onStop.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (progressBar == null))
                return;

            int position = audioService.getPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * An accent of -1 means deriving the accent from the toolbar theme; any other value is used as
     * given. The inactive colour is the theme's contrast colour for that accent, or the accent
     * itself when no theme resolves. Transport buttons, the title and the time labels take the
     * accent, and the mode toggles take the inactive colour until updateShuffleIcon and
     * updateRepeatIcon re-tint them.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int colorTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                android.content.res.Resources.Theme toolbarTheme = ThemeUtils.themeFor(this, colorTheme);
                int subItemColor = ThemeUtils.readColor(toolbarTheme);
                accent = accentColor = subItemColor;
            }
        } else {
            accentColor = accent;
        }
        inactiveColor = accentColor;

        int colorTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            android.content.res.Resources.Theme toolbarTheme = ThemeUtils.themeFor(this, colorTheme);
            inactiveColor = ThemeUtils.contrastColor(toolbarTheme, accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * JSON file; the later PLAYLIST_SAVED broadcast triggers nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.action.SAVE", null, this, Audio476120_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476120_playlist.json");
        Audio476120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Background pass that reconciles each track's cache entry with the file on disk and with the
     * player. It reads the activity's fields from the worker thread and returns a Boolean telling
     * onPostExecute whether to redraw. isCancelled is checked on every iteration, so
     * startCacheSync can stop an older pass.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio476120 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updateUI = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                String trackFile;
                if (audioService != null) {
                    boolean isLoadedPlaylist = playlist.matches(audioService.getPlaylist());
                    // Outside the loaded playlist, the comparison runs against an empty item, so
                    // no track here counts as the service's current one.
                    AudioItem serviceTrack = (isLoadedPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            trackFile = track.uri;
                            boolean isTrackEqual = track.isSameTrack(serviceTrack);

                            if (activity.cacheService.isTracked(trackFile)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackFile);

                                // A kept entry loses its kept flag when the keep-cached setting is
                                // off or its file is missing. Example: with keepCached false,
                                // every kept entry is unkept.
                                if (item.kept) {
                                    boolean validCacheFile = (keepCached && ((activity.cacheService != null) && (item != null)
                                            && (item.path != null) && (item.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(item.path))).exists()));
                                    if (!validCacheFile) {
                                        activity.cacheService.setKept(trackFile, false);
                                        updateUI = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = (keepCached && ((activity.cacheService != null) && (item != null)
                                            && (item.path != null) && (item.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(item.path))).exists()));

                                    if (validCacheFile) {
                                        activity.cacheService.setKept(trackFile, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // A QUEUED entry is enqueued again when auto-download is on and
                                // the track is downloadable and not live. An entry still marked
                                // playing or streaming that is not the service's current track of
                                // this playlist is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isLoadedPlaylist || !isTrackEqual) {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING, or PAUSED,
                            // whether or not the cache already tracked it.
                            if (isLoadedPlaylist && isTrackEqual) {
                                if (audioService.isPlaying()) {
                                    activity.cacheService.setStatus(trackFile,
                                            (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    updateUI = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service, only file validity is checked; play states are left
                    // unchanged.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            trackFile = track.uri;
                            if (activity.cacheService.isTracked(trackFile)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackFile);

                                if (item.kept) {
                                    boolean validCacheFile = (keepCached && ((activity.cacheService != null) && (item != null)
                                            && (item.path != null) && (item.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(item.path))).exists()));

                                    if (!validCacheFile) {
                                        activity.cacheService.setKept(trackFile, false);
                                        updateUI = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = (keepCached && ((activity.cacheService != null) && (item != null)
                                            && (item.path != null) && (item.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(item.path))).exists()));

                                    if (validCacheFile) {
                                        activity.cacheService.setKept(trackFile, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass, or one that changed nothing, does not redraw the list.
            Boolean updateUI = (Boolean) result;

            if (!isCancelled() && updateUI && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Saves the first fully visible row, or 0 when there is none, together with the playlist's
     * player state and current index, in the activity's private preferences; refreshTrackList
     * reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Every title change also updates statusText, which is saved with the instance state and used
     * to detect the placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies the results of manager jobs. Loaded and expanded playlists replace the local one,
     * are reconciled with the service's playlist and are redrawn; a failed load falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean applyToService;

            if ("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the local playlist is replaced, so the match test runs against
                // the previous local playlist.
                applyToService = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot, not the broadcast. The
                // stored modes override whatever the file contained.
                Playlist serializedPlaylist = Audio476120_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.isDebugEnabled();

                            // When the service holds a different but matching playlist, its
                            // current track is located in the loaded list. The service's index is
                            // kept if the item at that index is the same; otherwise the item is
                            // searched for, then its URI. Example: the service is at index 3 but
                            // the loaded list has that track at 5, so indexOf returns 5. An
                            // invalid index leaves the current index unchanged.
                            if (!svcPlaylist.isSameAs(playlist)) {
                                boolean loadedTrackMayExist = svcPlaylist.matches(playlist);
                                // With no match, the whole block is skipped and the service keeps
                                // its own playlist.
                                if (!loadedTrackMayExist)
                                    break syncWithService;

                                int trackIndex = svcPlaylist.getCurrentIndex();

                                boolean validTrackIndex = ((trackIndex != -1) && AudioItem.isSame(playlist.getItem(trackIndex), audioService.getCurrentItem()));

                                if (!validTrackIndex) {
                                    AudioItem track = audioService.getCurrentItem();
                                    if (track != null) {
                                        trackIndex = playlist.indexOf(track);
                                        if (trackIndex == -1) {
                                            trackIndex = playlist.indexOfUri(track.uri);
                                        }
                                    } else {
                                        trackIndex = -1;
                                    }
                                }

                                if (playlist.isValidIndex(trackIndex)) {
                                    playlist.setCurrentIndex(trackIndex);
                                }
                            }

                            // The player state is copied so the list rows show the service's play
                            // state.
                            playlist.playerState = audioService.getPlayerState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back with the stored modes applied.
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if ((audioService != null) && (isPlayingPlaylist())
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The load failed, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same reconciliation as PLAYLIST_LOADED, but without saving or restarting the
                // blink, and the refresh progress is hidden afterwards.
                applyToService = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serializedPlaylist = Audio476120_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.isDebugEnabled();

                            if (!svcPlaylist.isSameAs(playlist)) {
                                boolean loadedTrackMayExist = svcPlaylist.matches(playlist);
                                if (!loadedTrackMayExist)
                                    break syncWithService;

                                int trackIndex = svcPlaylist.getCurrentIndex();

                                boolean validTrackIndex = ((trackIndex != -1) && AudioItem.isSame(playlist.getItem(trackIndex), audioService.getCurrentItem()));

                                if (!validTrackIndex) {
                                    AudioItem track = audioService.getCurrentItem();
                                    if (track != null) {
                                        trackIndex = playlist.indexOf(track);
                                        if (trackIndex == -1) {
                                            trackIndex = playlist.indexOfUri(track.uri);
                                        }
                                    } else {
                                        trackIndex = -1;
                                    }
                                }

                                if (playlist.isValidIndex(trackIndex)) {
                                    playlist.setCurrentIndex(trackIndex);
                                }
                            }

                            playlist.playerState = audioService.getPlayerState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status text is converted back to the enum, and valueOf throws for an unknown
                // name. Only an expansion error has an effect here: it hides the refresh progress.
                String errText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (errText != null) {
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(errText);
                    switch (errStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Turns the service's state, position, title and error broadcasts into updates of the
     * controls, but only while this playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts about another playlist are ignored, so playback started elsewhere does
            // not change these controls.
            boolean isCurrentPlaylist = isPlayingPlaylist();
            if (!isCurrentPlaylist)
                return;

            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Every state change starts a new cache sync, so the rows' cache states follow the
                // player.
                startCacheSync();
                String stateStr = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra(
                        "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // rewinds the progress display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the progress and time and clears the title unless it already
                    // shows the placeholder.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (progressBar != null) {
                    int progress = intent.getIntExtra(
                            "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String npText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text that arrives while the service
                // is stopped and a real title is shown clears the title instead, matching the
                // Stopped handling.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    npText = "";
                }
                setTrackTitle(npText);

            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(intentAction)) {
                String errText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (errText != null) {
                    setTrackTitle(errText);
                }
            }
        }
    }

    /**
     * Both time setters look their label up lazily and ignore layouts without it.
     */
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
     * Moves the local cursor first, so the service receives a playlist already pointing at the
     * index. Nothing is sent when the adapter has no item there or the service is not bound.
     * Nulling trackTitleView makes updatePlayerUi take the service's title. When not bound, the
     * same play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        if (pa != null) {
            track = (AudioItem) pa.getItem(index);
        }

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Maps only the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and phone capability for ringtones. It then passes the item, the playlist folder and
     * the type to SetRingtoneService. Each failure shows a toast and stops.
     */
    private void saveAsSoundType(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
                    .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item != null) {
                if (item.source.isLive()) {
                    Toast
                            .makeText(
                                    this,
                                    getString(
                                            R.string.unable_to_set_live_stream,
                                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if ((!isPhoneCapable())
                        && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast
                            .makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 (M) on, writing system settings needs an explicit user grant checked with
     * Settings.System.canWrite; earlier releases always report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this)); // requires special permission now
        else
            return true;
    }

    /**
     * A missing telephony manager counts as phone-capable. PHONE_TYPE_NONE hides the ringtone menu
     * entry and makes saveAsSoundType refuse ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item when present and always drops any deferred request.
     */
    private void hideRefreshAction() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar on every call. When this playlist is not the one playing, all controls
     * go back to their idle state with the placeholder title. Otherwise the bar's maximum and
     * position come from the service, the title is taken from the service only when none is shown
     * yet, and polling starts while the service is playing.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String curTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);

                    String totTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totTime = TimeFormatter.format(totalDuration);
                    } else {
                        totTime = "0:00";
                    }
                    setTotalTimeText(totTime);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // The listener is replaced on each call. A user drag seeks the service only while
                // this playlist plays, but the time label follows the drag in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }
                });
                // The pause button shows while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service's playlist matches ours, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The label is made visible again so blinking cannot leave it hidden; nothing happens until
     * currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item id of every entry is the row position, and the group id selects the action in
     * onContextItemSelected: 6 track info (only for a non-null item), 1 ringtone (only on
     * phone-capable devices), 2 notification, 3 alarm and 4 share, each subject to its feature
     * flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        if (canSetRingtone && isPhoneCapable()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }
}
