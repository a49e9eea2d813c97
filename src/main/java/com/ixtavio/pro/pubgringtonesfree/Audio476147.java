/*
 * Shows a list of audio tracks, drives a bound playback service and a bound cache service, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * metadata. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by a playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver installs the playlist, refreshes the list and hands the
 * playlist to the playback service. State broadcasts from the playback service update the seek
 * bar, buttons and title, and CacheSyncTask brings each track's cache state in line with the files
 * on disk. Track metadata goes through a progress dialog (id 3) that starts a fetch task, then a
 * result dialog (id 2) fed from the trackInfo fields, which are saved in the instance state
 * bundle. Setting a sound goes through the write-settings screen, then the storage permission,
 * then SetRingtoneService.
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
 * Receives taps on the player buttons through onClick, row taps through onItemClick and row
 * long-press menus through onCreateItemContextMenu; onCreate registers this instance for the
 * buttons, and refreshList passes it to the PlaylistAdapter.
 */
public class Audio476147 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when the colour is not -1, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and compared with the no_track string before it is overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder's service reference when the playback connection succeeds; null before
     * that and after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * True between a successful playback connection and onStop; onServiceDisconnected also clears
     * it.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued, so onStart and playTrackAt do not issue a second bind while
     * the first connection callback is still pending; cleared only in onStop after unbinding.
     */
    private boolean bindRequested;
    private AudioServiceReceiver audioReceiver;
    /**
     * The cache service from the cache binder; the context menu and the sync task fall back to
     * sending intents, or do nothing, while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before it
     * starts a new one; onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState to fill
     * the dialog and to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved under "TrackInfoScrollY" and applied after the
     * dialog lays out; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; showTrackInfo or MetadataResultHandler fill
     * them before calling showDialog(2), and each is saved in the instance state so a recreated
     * activity shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; onPrepareDialog(3) reads it to choose a fetch
     * task, and it is cleared once a result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The fetch task in flight; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose HTML fetch reported an error; differsFromLastHtml compares
     * with it so a repeated request for that uri shows empty info instead of fetching again. Saved
     * under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Result of Playlist.fromResources; when true the playlist is loaded, expanded and saved
     * through the playlist manager service, otherwise it is built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshList sees both a playlist and a service first uses it to start
     * track 0, then clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's menu item, or null when the menu has not been created or refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should be running; it is set when the menu item did not
     * exist yet so onCreateOptionsMenu can start it later, and it is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh action; true only when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor;
    /**
     * -1 when no sound request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm, also used as the permission request code.
     */
    private int permissionRequestCode;
    /**
     * Despite its name this holds the playlist index of the track to set, -1 when none; both
     * callers pass the menu item id, which carries the row index.
     */
    private int pendingRingtoneType;
    private PlayerType streamType;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for buttons, title and times; starts as white with alpha 0xDF and is replaced by
     * applyThemeColors.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators when inactive; contrasted from primaryColor when
     * the toolbar theme exists.
     */
    private int secondaryColor;
    /**
     * The show* flags gate the context menu entries and options menu items; all start true and are
     * not changed in this class.
     */
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareAction;
    private boolean showShareMenu;
    /**
     * Blink phase for the current time view while paused; each BlinkTimer tick applies it and then
     * flips it.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posts run on the thread that constructed it, the one onCreate
     * and the dialog methods run on.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Row to start playing on a fresh launch, from the "AutoPlayTrack" extra; -1 means none. It
     * takes priority over shouldAutoPlay and is consumed once.
     */
    private int autoPlayTrackIndex;

    /**
     * Receives the playback service, lines up its playlist with this activity's and starts any
     * autoplay requested at launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its reference may yield null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons from the service first, so they are right
            // even if the playlist has not loaded yet.
            refreshPlayerUi();
            // A paused track of this playlist starts the blinking time display, as the Paused
            // state broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it; when it matches ours
                // the service's instance is adopted so both sides share one current index and
                // player state. An empty or missing service playlist is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and setAutoPlay(false) are set each time a playlist is
                        // handed over, so the service does not resume an old offset or start on
                        // its own.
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
                // Autoplay may only start when the service is idle, or when it is paused on a
                // different playlist; for example a service paused on this same playlist is left
                // alone so the user's pause is kept.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index wins over the plain autoplay flag; both flags are
                // cleared even when playback is not allowed, so autoplay is tried at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Shuffle and repeat indicators are refreshed on every connection, after any playlist
            // swap above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart will not bind again until onStop has run.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Binder handling mirrors the playback connection; cacheService is then used for
            // downloads, deletes and state updates.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file name is set before loadAndMerge reads "Audio476147_cache.dat", and
            // the sync starts only after that load, so it sees the merged cache entries.
            cacheService.setCurrentFileName("audio_cache.dat");
            cacheService.loadAndMerge("Audio476147_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view when blinkVisible is true and hides it otherwise, then
            // flips the flag, so the time alternates on and off.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    // INVISIBLE (4) rather than GONE keeps the view's space, so the neighbouring
                    // views do not jump on each blink.
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service is playing; it stops
     * rescheduling itself once playback stops, and refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar is given -1 (clamped to its
                // minimum) and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * -1 in the int fields marks "none": no accent colour yet, no pending sound request, no
     * autoplay row, no rotation read.
     */
    public Audio476147() {
        accentColor = -1;
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        showRingtoneAction = true;
        showNotificationAction = true;
        showAlarmAction = true;
        showShareAction = true;
        showShareMenu = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Builds the share text for a track as "title (artist, album, year)", leaving out empty parts
     * and the parentheses when all three are empty, then appends the uri for remote items. For
     * example title "Tone", artist "A", no album, year "2001" gives "Tone (A, 2001)". With no
     * title the uri alone is used, and with neither the argument is an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if(audioItem != null) {
            String s1 = audioItem.title;
            if(s1 != null && s1.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String s5 = s1 + " (";
                    String details;
                    if(hasArtist) {
                        details = s5 + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if(hasAlbum) {
                        details = s5 + album;
                        if(hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        details = (new StringBuilder()).append(s5).append(year).toString();
                    else
                        details = s5;
                    s1 = details + ")";
                }
                // Remote items get a space and then their uri after the title, so the shared text
                // points at the stream or file.
                if(audioItem.isRemote()) {
                    if(s1.length() > 0)
                        s1 = s1 + " ";
                    s = s1 + audioItem.uri;
                } else {
                    s = s1;
                }
            } else {
                // Untitled items fall back to the uri, when it is non-empty.
                s1 = audioItem.uri;
                if(s1 != null && s1.length() > 0)
                    s = audioItem.uri;
            }
        }
        // The text is always wrapped in the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * Second step of setting a sound: i is the request code 1, 2 or 3 and j the playlist index.
     * Without WRITE_EXTERNAL_STORAGE it records both and asks for the permission, first through an
     * explanation dialog if the platform says one is due; the answer arrives in
     * onRequestPermissionsResult with code i. With the permission it sets the sound at once.
     */
    private void saveRingtoneWithPermission(int i, int j) {
        permissionRequestCode = i;
        pendingRingtoneType = j;
        // Any value other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                        // -1 is the positive button: ask the system for the permission, reusing
                        // the stored request code.
                        case -1: 
                            ActivityCompat.requestPermissions(Audio476147.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            break;

                        // The negative button and any other value drop the pending request, so a
                        // later result cannot act on it.
                        case -2: 
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog without a button also drops the pending request.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            }
        } else {
            // Maps request codes to sound types: 1 gives ringtone type 1, 2 gives notification
            // type 2, and 3 gives alarm type 4, the values getTypeLabel accepts.
            switch(i) {
            case 1:
                setRingtone(j, 1);
                break;

            case 2:
                setRingtone(j, 2);
                break;

            case 3:
                setRingtone(j, 4);
                break;
            }
            // Cleared after use so onActivityResult cannot repeat the request.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing l as the maximum
     * age in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.LOAD", null, this, Audio476147_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476147_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields from the item and, for live streams, from the fetched info, then
     * swaps the progress dialog for the info dialog. The task and pending item are cleared first,
     * so a recreated activity does not start the fetch again.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if(handler != null) {
            // Dialog calls are posted to the handler so they run on the thread that created it.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(), so only a real fetch
                    // result adds the station details.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title;
                        // A non-empty station name goes two line breaks below the item title, for
                        // example "Title", blank line, "Station".
                        if(shoutcastInfo.getStationName().length() > 0)
                            title = item.title + separator + separator + shoutcastInfo.getStationName();
                        else
                            title = item.title;
                        trackInfoTitle = title;
                        // One multi-line block: online or offline status, current and total
                        // listeners, peak listeners, max listeners and bitrate, each on its own
                        // line.
                        trackInfoShoutcast = (new StringBuilder()).append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator).append(getString(R.string.metadata_current_listeners, new Object[] {
    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.totalListeners)
})).append(separator).append(getString(R.string.metadata_peak_listeners, new Object[] {
    Integer.valueOf(shoutcastInfo.peakListeners)
})).append(separator).append(getString(R.string.metadata_max_listeners, new Object[] {
    Integer.valueOf(shoutcastInfo.maxListeners)
})).append(separator).append(getString(R.string.metadata_bitrate, new Object[] {
    Integer.valueOf(shoutcastInfo.bitrate)
})).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so the dialog hides those sections for
                    // this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current icon
     * and tints it primary, marking the mode as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's, saves it under
     * "PLAYLIST_MODE" and shows the optional message; null or empty messages (the options menu
     * passes null) show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the playlist at once.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it is not the same as ours by isSameAs,
            // so a shared instance is not shuffled twice.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPreferences();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in primary,
     * and ALL_TRACKS the repeat icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null) {
            int color;
            switch(repeatMode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and this playlist, updates the indicator, saves it under
     * "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPreferences();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative).
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; otherwise the
     * play button shows. GONE (8) hides one, VISIBLE (0) shows the other, and each button is
     * looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at its cache
     * path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null gives false; otherwise true when the uri is not the last one whose HTML fetch failed.
     */
    private boolean differsFromLastHtml(String s) {
        return s != null && !s.equals(lastHtml);
    }

    /**
     * First step of setting a sound on devices that check it: records the request, asks for
     * confirmation, and on OK opens the system screen that grants this package permission to
     * change system settings. onActivityResult with code 50 then continues with
     * saveRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        permissionRequestCode = i;
        pendingRingtoneType = j;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                case -1: 
                    // The data uri names this package, so the settings screen opens on its own
                    // entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                    startActivityForResult(intent, 50);
                    break;

                case -2: 
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;

                default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Carries the service's position into a freshly loaded playlist before handing it to the
     * service. When the service holds a different playlist instance that matches the new one, the
     * service's current index is kept if the same item sits there; otherwise the current item is
     * looked up by item, then by uri. A non-matching service playlist leaves the service
     * untouched.
     */
    private void saveAudioItemPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if(!servicePlaylist.isSameAs(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is on index 3 but the new list has a different
                    // item there, the current item is searched for; if it is found at index 5,
                    // index 5 becomes current.
                    if(index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whether or not the index was carried over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * with the short duration (0).
     */
    private void showToast(String s) {
        if(s != null && s.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i == -1 takes the primary colour from the toolbar theme attribute; if that attribute is
     * missing the previous primary colour stays. The secondary colour contrasts with the primary
     * when the theme exists, else equals it. Both colours are then applied to the player controls.
     */
    private void applyThemeColors(int i) {
        if(i == -1) {
            int j = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if(j != 0) {
                i = ThemeUtils.readColor(ThemeUtils.themeFor(this, j));
                primaryColor = i;
            }
        } else {
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        int k = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        // The contrast is worked out against the theme, so the indicators stay readable on the
        // toolbar background.
        if(k != 0)
            secondaryColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, k), primaryColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(primaryColor);
    }

    /**
     * Third step of setting a sound: i is the playlist index and j the type (1, 2 or 4). It needs
     * mounted external storage, a playlist and a valid index, and it refuses live streams and, on
     * devices without telephony, the ringtone type. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int i, int j) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem;
                if(playlist.isValidIndex(i))
                    audioItem = playlist.getItem(i);
                else
                    audioItem = null;
                if(audioItem != null) {
                    // Live streams have no fixed file, so they are refused with the type's label
                    // in the message; getTypeLabel throws for any type outside 1, 2 and 4.
                    if(audioItem.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getTypeLabel(j)
                        }), 1).show();
                    else if(!hasTelephony() && j == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    else {
                        // The work is done by a separate service, which reports back through a
                        // RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getTypeLabel(j)
            }), 1).show();
        }
    }

    /**
     * Looks the view up only once it is missing, and does nothing when the layout has no
     * total-time view.
     */
    private void setTotalTimeText(String s) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Makes row i current, then hands this playlist to the service and starts its play action with
     * the index; nothing starts when the adapter has no item at i or no service is bound.
     * recyclerView must already exist, as it does after onCreate.
     */
    private void playTrackAt(int i) {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        Intent intent;
        if(playlistAdapter != null)
            audioItem = (AudioItem)playlistAdapter.getItem(i);
        else
            audioItem = null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi take the new track's title
            // instead of keeping the old text.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind, and the UI is refreshed in
            // onServiceConnected.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, 1);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label for sound type 1, 2 or 4; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int i) {
        int j;
        switch(i) {
        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(j);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it can still be
     * saved.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it afterwards. The expander built here gets the playlist key and the stored shuffle and
     * repeat modes but no resources; it is handed to the manager as its current playlist. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476147_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same key is used in onCreate, so both ways of building the playlist produce the same
        // identity.
        playlistExpander.playlistKey = "Audio476147/playlist_906522_714185_476147";
        playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.owner = getClass().getName();
        Audio476147_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476147_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476147_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476147_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476147_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476147_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the playlist, then scrolls to the row
     * saved by savePlaybackState. With both a playlist and a service it runs the one-time
     * autoplay, using the same rules as onServiceConnected.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476147));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences(0) is the activity's private preference file, which is separate from the
        // named file the shuffle and repeat modes use.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null) {
            int index = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(!audioService.isActive() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without an autoplay request this returns early, leaving shouldAutoPlay
                // unchanged.
                if(!shouldAutoPlay)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(!audioService.isActive() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Named preference file shared by every instance of this class, holding the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws for a stored name that is
     * not a RepeatMode. The playlist and service fallbacks apply only when the preference file is
     * unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPreferences();
        Playlist.RepeatMode repeatMode;
        if(sharedpreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if(repeatMode == null) {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getPreferences();
        Playlist.ShuffleMode shuffleMode;
        if(sharedpreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current track, so refreshList can scroll back later.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central check used before the UI follows the service: true only when a service is bound, a
     * playlist exists and the two playlists match.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 no separate permission is needed to change system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE (0) means no telephony, so the ringtone entry is hidden; a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // Starts the refresh animation now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // progressRunning is true only when the start had to be deferred until onCreateOptionsMenu
        // provides the item.
        progressRunning = startWhenReady;
    }

    /**
     * Shows position zero; the seek bar is looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred-start flag, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist and has a track, it fills them from the service and wires the seek
     * listener; otherwise it disables the bar, resets everything to 0:00 and no_track, stops the
     * blink and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set or it
                    // reads no_track, so text from a NOW_PLAYING broadcast is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int i = audioService.getPosition();
                    String s;
                    // A position of -1 from the service shows as 0:00; for example 65000 is shown
                    // by TimeFormatter.
                    if(i != -1) {
                        seekBar.setProgress(i);
                        s = TimeFormatter.format(i);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int j = audioService.getDuration();
                    String s1;
                    if(j != -1)
                        s1 = TimeFormatter.format(j);
                    else
                        s1 = "0:00";
                    setTotalTimeText(s1);
                    // The once-a-second updater is started only while playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the service seeks only when it holds this
                        // playlist.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action for the playlist JSON; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.SAVE", null, this, Audio476147_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476147_playlist.json");
        Audio476147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Makes the time view visible again, so stopping mid-blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int i) {
        if(i < 0)
            return;
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if(audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the row has an item.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if(showRingtoneAction && hasTelephony())
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationAction)
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmAction)
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareAction)
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities that count as this one's parents, read from a resource array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // 50: returning from the system "modify system settings" screen
        if(i == 50) {
            // After the settings screen the check is made again; if allowed, the
            // storage-permission step continues with the saved request, otherwise the request is
            // dropped.
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && pendingRingtoneType != -1)
                    saveRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons, the shuffle and repeat indicators and the stop button.
     */
    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist, using player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only this playlist's current index moves and the rows redraw.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch(getRepeatMode()) {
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

    /**
     * Dispatches context menu entries by group id, with the item id carrying the row index; an
     * item id of -1 and unknown groups go to the superclass. Cases that break out without acting
     * still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Group 6: track info
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.source.isLive();
                    // Stores the item and opens the progress dialog; onPrepareDialog(3) then
                    // starts the fetch that fits the item.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId) {
        case 1:
            if(showRingtoneAction) {
                // Write-settings permission comes first, then the storage permission, then the
                // sound is set.
                if(canWriteSettings())
                    saveRingtoneWithPermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
                return true;
            }
            break;

        case 2:
            if(showNotificationAction) {
                if(canWriteSettings())
                    saveRingtoneWithPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
                return true;
            }
            break;

        case 3:
            if(showAlarmAction) {
                if(canWriteSettings())
                    saveRingtoneWithPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
                return true;
            }
            break;

        case 4:
            // Builds a plain-text SEND intent from describeTrack; without a playlist or item only
            // a toast is shown.
            if(showShareAction) {
                Intent shareIntent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        String text = describeTrack(audioItem);
                        if(text.length() == 0)
                            text = getString(R.string.listening_to, new Object[] {
                                AppResources.getLabel(this, accentColor)
                            });
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 11:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Group 11 downloads a downloadable, non-live track and then plays it through a
                // PendingIntent handed to the cache service.
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so the system
                    // does not merge it with an earlier one for the same service.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", currentPlaylist.id);
                    // The manager prefix and a PendingIntent that loads the playlist JSON let the
                    // playback service load the playlist itself when the download finishes.
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476147_PlaylistManager.getPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                    Intent loadIntent = Audio476147_PlaylistManager.newLoadIntent(this, "Audio476147_playlist.json");
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Flags 0 keep the default PendingIntent behaviour.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            break;

        case 12:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    if(cacheService != null) {
                        // Group 12 queues a download without playing it, directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        cacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        case 13:
            if(playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    // Group 13 cancels a download and needs a bound cache service.
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        case 14:
        case 15:
            // Groups 14 and 15 both play the row.
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Groups 16 and 17 pause or stop, and only when the service holds this playlist and
            // the row is playable.
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 18:
            if(audioService != null && playlist != null) {
                boolean changed = false;
                // Group 18 rewinds to 0: the service seeks when it plays this playlist, and the
                // cache service's stored progress for the uri is reset either way when it is
                // bound.
                if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                } else if(cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if(changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    if(cacheService != null) {
                        // Group 19 deletes the cached file, directly or through a DELETE intent to
                        // the cache service.
                        cacheService.deleteFile(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides on autoplay and chooses where
     * the playlist comes from. The recycler view and layout manager must exist before refreshList
     * runs here, and the music controls stub must be inflated before the buttons are looked up.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every receiver in onStart is registered with this manager, so only broadcasts sent
        // inside this process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476147_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id of the inflated layout's root, which onToolbarSwatchReady
            // looks up.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain the recycler; the calls after this one do not check for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is passed to AppResources.getLabel for the share fallback text.
        if(accentColor == -1)
            accentColor = AppResources.resolveDefault(this);
        boolean restoringTrackInfo;
        if(bundle != null) {
            // Restoring counts as showing track info if the info dialog was open or a fetch was
            // still pending.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring the title text here keeps it through rotation until the service reports
            // again.
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Restores the refresh state so onCreateOptionsMenu can rebuild the refresh action and
            // its animation.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null) {
            // The autoplay row is read only on a fresh create, so a rotation does not start it
            // again.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is off after recreation and when launched from a notification.
        shouldAutoPlay = bundle == null && !fromNotification;
        // While the manager is busy loading or expanding no new load is started; a fresh create
        // recomputes whether the playlist is expandable, and the animation starts if an expand is
        // running.
        if(!Audio476147_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476147_track_types, R.array.Audio476147_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms (24 hours) normally and 0 while track info is
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // stored modes, and shown at once without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistKey = "Audio476147/playlist_906522_714185_476147";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio476147_track_files, R.array.Audio476147_track_titles, R.array.Audio476147_track_descriptions, R.array.Audio476147_track_types);
                playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.owner = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if(bundle == null)
                refreshNeeded = playlistExpandable = Playlist.fromResources(this, R.array.Audio476147_track_types, R.array.Audio476147_track_files);
            if(Audio476147_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control playback volume.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Fills the content ad area; onDelayedAdLoad repeats this.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is read and kept in displayRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Starts with theme colours; onToolbarSwatchReady later passes the real colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate "getting track info"
     * progress dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch(i) {
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // OK and cancel both mark the dialog as closed, so it is not reopened on
                    // recreation.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a new fetch.
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressDialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action (2, SHOW_AS_ACTION_ALWAYS) with the share icon, or
        // removed when sharing is off.
        if(showShareMenu) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null) {
                menuitem.setShowAsAction(2);
                if(menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists; a start deferred by
        // startRefreshAnimation runs now that the item exists.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch so it does not post results to a destroyed activity.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options items return handled; the shuffle items report unhandled so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch(menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        case R.id.refresh:
            // Saves the list position before the playlist is rebuilt, so refreshList can scroll
            // back afterwards.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            String s = "";
            // Shares the service's now-playing title plus the uri for a remote item; without a
            // service track it uses describeTrack on the current playlist item, and with no text
            // at all the app label.
            if(audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                // The no_track placeholder is not shared as a title.
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, new Object[] {
                        trackTitle
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote()) {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1) {
                s = describeTrack(playlist.getCurrentItem());
            }
            String text = s;
            if(text.length() == 0)
                text = getString(R.string.listening_to, new Object[] {
                    AppResources.getLabel(this, accentColor)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // For dialog 2 each section (artist, album, year, station info, description) is shown with
        // its heading and divider when its text is non-empty, and all three views are hidden
        // (GONE) otherwise.
        if(i == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its text.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                            scroll.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(descriptionText != null)
                        descriptionText.setVisibility(8);
                }
            }
        } else if(i == 3) {
            // For dialog 3 the pending item chooses the fetch: HTML for live streams, asset
            // metadata for local items, remote metadata otherwise; with no pending item the
            // progress dialog is removed.
            final AudioItem audioItem = pendingItem;
            if(audioItem != null) {
                if(audioItem.source.isLive()) {
                    // A live uri whose HTML fetch failed before skips the fetch and shows the
                    // item's own info at once.
                    if(differsFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The handler keeps the item, so the result is shown for the right track
                        // even if pendingItem changes.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchResultHandler(audioItem));
                        infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] {
                            audioItem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                MetadataResultHandler resultHandler = new MetadataResultHandler(audioItem);
                if(audioItem.isLocal()) {
                    AssetMetadataTask assetMetadataLoader = new AssetMetadataTask(resultHandler);
                    infoTask = assetMetadataLoader;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri, for example folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3"; with no folder the uri is
                        // used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataLoader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception) {
                        // If the asset cannot be opened, the dialog still shows the item's own
                        // title and description.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }

                            });
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(resultHandler);
                infoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[] {
                    audioItem.uri
                });
                return;
            }
            // Removal is posted, so it runs after the dialog is shown.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                // Checks the submenu entry matching the stored shuffle mode.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                // Defaults to the off entry, covering OFF and any other mode.
                int checkedId = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request: codes 1, 2 and 3 set ringtone, notification or
     * alarm sound for the saved row when the first result is 0 (granted). An empty result array,
     * as when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch(i) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingRingtoneType, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingRingtoneType, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingRingtoneType, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;
        }
        // Cleared in every case, so a later result cannot reuse the request.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // and a SAVED status reloads with the 24-hour maximum age.
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio476147_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only when present; onCreate treats it as a fetch to resume.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; the same flags are reset in onStop.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if needed.
            bindService(intent, playbackConnection, 1);
        }
        // The cache service is bound on every start and unbound in onStop.
        if(!cacheBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            // The playback receiver follows state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter intentfilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter2);
        }
        if(playlistReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter3);
        }
        // With no service bound yet this shows the idle state; the connection callback refreshes
        // again.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services and unregisters the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio476147_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset with serviceBound, so the next onStart binds again.
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressRunning, so the animation does not restart from the saved flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // -1 means no toolbar colour; the theme colours are still applied from iconColor.
        if(color != -1) {
            toolbarColor = color;
            // The music controls bar takes the toolbar colour, so the player blends with the
            // toolbar.
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the result of the HTML fetch for a live stream item.
     */
    final class HtmlFetchResultHandler implements HtmlFetchTask.ResponseCallback {
        private final AudioItem item;

        HtmlFetchResultHandler(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResponseReady(ShoutcastInfo shoutcastInfo) {
            showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public void onResponseError(int errorCode) {
            // Remembering the failed uri makes the next info request for it skip the fetch.
            lastHtml = item.uri;
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives metadata from the asset or remote metadata task for one item.
     */
    final class MetadataResultHandler implements MediaMetadataTaskCallback {
        private final AudioItem item;

        MetadataResultHandler(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
            // Cleared at once, so a recreated activity does not start the fetch again.
            infoTask = null;
            pendingItem = null;
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // An empty metadata title falls back to the item's title; the description
                    // comes from the playlist item.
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

        @Override
        public void onIOException(IOException e) {
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * missing saved playlist triggers an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it has none or its playlist matches the old one, so playback of another
                // playlist is not replaced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio476147_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded playlist
                    // carries.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new playlist before
                    // anything else uses it.
                    saveAudioItemPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving writes the playlist back with the modes applied.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this playlist starts the blink, as after a fresh
                    // connection.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startTitleBlink();
                }
                return;
            }
            // No saved playlist, or one too old, so it is rebuilt from resources.
            if("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving again, and the refresh animation stops.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio476147_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    saveAudioItemPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts carry a status; ERROR_EXPANDING stops the refresh animation.
            if(!"com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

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
     * Follows the playback service's broadcasts, but ignores all of them while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change starts a new cache sync, so the rows' cache states follow
                // playback.
                startCacheSync();
                String state = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                switch(AudioService.PlayerState.valueOf(state)) {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    // Preparing already shows the pause button, so play is not pressed twice while
                    // a track loads.
                    updatePlayButtons(true);
                    stopTitleBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopTitleBlink();
                    // On stop the title is cleared, unless it shows the no_track placeholder.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // Playing refreshes the whole player UI, which also restarts the once-a-second
                    // updater.
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    // Paused blinks the current time instead of hiding the controls.
                    startTitleBlink();
                    break;

                default:
                    break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the player is stopped
                // and the title shows real text.
                if(text != null && text.length() != 0) {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts change the title here, and only when they carry a message.
            if(!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action) && "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }

    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        // Cancellation is requested only; the old task may still be running its current step.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads its fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of each playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio476147 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service.
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if(audioService != null) {
                    boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // With a different playlist no track can be current, because every use of
                    // isCurrent also checks samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry loses the kept flag when caching is off or its file
                                // is gone.
                                if(cacheItem.kept) {
                                    if(!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setKept(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.cacheService.setKept(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Uses the state read at the start of this step, before the
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued, downloadable, non-live tracks are
                                // sent to the download queue.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.source.isLive())
                                        activity.cacheService.enqueueDownload(track.uri);
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A track still marked playing or streaming that is no longer
                                    // the current one is marked STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(samePlaylist && isCurrent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if(audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no track is current, so only the kept and downloaded flags
                    // are checked.
                    int size = currentPlaylist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.kept) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        continue;
                                    activity.cacheService.setKept(uri, false);
                                } else {
                                    // Entries that are neither kept nor downloaded are left as
                                    // they are.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.cacheService.setKept(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result goes to onPostExecute as a Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows redraw only when something changed and the task was not cancelled.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
