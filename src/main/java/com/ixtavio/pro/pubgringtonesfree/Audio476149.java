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

public class Audio476149 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate replaces it with AppResources.resolveDefault, and the
     * share actions pass it to AppResources.getLabel for the fallback "listening to" text when a
     * track yields no text.
     */
    int themeIndex = -1;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the fixed key
     * "material".
     */
    private static ParentChecker reachability = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string to decide whether the title still has to be
     * filled in from the service.
     */
    private String statusText;
    /**
     * Toolbar background colour delivered by onToolbarSwatchReady and also painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Request type 1, 2 or 3 for ringtone, notification or alarm, also used as the permission
     * request code; -1 means no request is waiting. Every exit path of the permission chain resets
     * it to -1 together with pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting for permission; onActivityResult resumes the chain only
     * when both pending fields are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queueing behind the last one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the time texts; applyThemeColors overwrites this starting value
     * from the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it as a contrast colour against accentColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; used as the guard
     * for unbindService so unbind is never called without a live binding.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind request is sent and cleared in onStop, so onStart does not send a second
     * bind while the first is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set only in the cache connection callback, so a second onStart before the connection arrives
     * sends another bind request.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStart registers
     * only null ones and onStop unregisters and nulls them, keeping registration balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These three flags gate both the context menu entries and the handlers for groups 1, 2 and 3.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Gates the per-track share entry in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the toolbar share action always and removing it from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager
     * rather than built directly; it decides the load path in onCreate, whether onRestart reloads,
     * and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item of the options menu, or null when that item was removed or the menu is not
     * built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner then. Saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist comes from the
     * expanding path.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the first track once both playlist and service are present; false when the
     * activity is recreated or opened from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Track index asked for by the launching intent, or -1; it takes precedence over
     * autoPlayPending and is consumed together with it.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean configChanging;

    private Playlist playlist;
    private AudioService audioService;

    /**
     * Created with the activity on the main thread; background callbacks post dialog and field
     * updates through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Toggled on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // track details view state
    private View trackInfoView;
    /**
     * Track info dialog state, kept in fields so onPrepareDialog can render it and
     * onSaveInstanceState can carry it across recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * At most one cache sync runs: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose details are being looked up; set before showDialog(3) so onPrepareDialog knows
     * what to fetch, cleared when a result arrives or the lookup is cancelled. A non-null value is
     * saved so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Task of the running lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream URI by isNewHtml to choose between fetching station info and
     * showing basic info; saved and restored across recreation.
     */
    volatile String lastHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingCache;

    /**
     * Connection to AudioService; on connect it refreshes the controls, reconciles the activity's
     * playlist with the service's, and consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unwraps the service instance from the binder's reference; a null result is tolerated
            // by the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // Blink the time display while this playlist is paused
            if (audioService != null)
            {
                // A paused service on this playlist gets the blinking time display, as it does
                // after a later Paused broadcast.
                if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the playlists: a service with no tracks is given this playlist without
            // starting playback; a service already holding a matching playlist keeps its instance,
            // which the activity and adapter adopt so both see the same current index and state; a
            // service on some other playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's instance means later setCurrentIndex calls move the
                    // service's own position.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over the generic autoplay. Both flags are cleared so the
                // start happens once, even if the service reconnects later. As in refreshList,
                // playback starts only when the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: service stopped gives true; paused on another playlist gives true;
                // paused on this playlist gives false, so a pause the user left in place here is
                // kept; playing on anything gives false.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !samePlaylist);
                // Both flags are cleared whether or not playback started, so the request is
                // consumed exactly once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn now because getShuffleMode and getRepeatMode may fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unwraps the cache service instance; the calls below assume it is non-null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file name is set before merging the activity's own cache file into it.
            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio476149_cache.dat");
            // The first sync can run only now, since CacheSyncTask does nothing useful without the
            // cache service.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Any cache handed over earlier is dropped with the connection.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Blinks the current-time text while a paused track is shown; started on Paused and stopped by
     * stopTimeBlink, which also makes the text visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The tick does nothing until the time view has been found by setCurrentTimeText.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing; it reposts itself only when isPlaying
     * is true, so polling ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // -1 means the service has no position; the seek bar clamps that progress to its
                // minimum and the text shows 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posting on the seek bar ties the next tick to that view's message queue.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with artist, album and year in parentheses
     * when present, plus the URI for remote items; an untitled item uses only its URI. Example:
     * title "Song", artist "A", album "B" gives "Song (A, B)", then wrapped by the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem optionalItem)
    {
        String nowPlaying = "";

        // With a null item the format string receives an empty text.
        if (optionalItem != null)
        {
            String title = optionalItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = optionalItem.artist;
                String album = optionalItem.album;
                String year = optionalItem.year;

                boolean artistSet = (artist != null && artist.length() > 0);
                boolean albumSet = (album != null && album.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);

                // The parenthesised part lists the set fields in the order artist, album, year,
                // joined by ", "; artist "A" with year "Y" gives "Song (A, Y)".
                if (artistSet || albumSet || yearSet)
                {
                    title += " (";

                    if (artistSet)
                    {
                        title += artist;

                        if (albumSet)
                        {
                            title += ", " + album;
                        }

                        if (yearSet)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (albumSet)
                    {
                        title += album;

                        if (yearSet)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (yearSet)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items append the URI after a space so the shared text carries the stream
                // or file location.
                if (optionalItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        nowPlaying = title + " " + optionalItem.uri;
                    }
                    else
                    {
                        nowPlaying = title + optionalItem.uri;
                    }
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // Untitled items fall back to the URI alone, or to an empty text when that is also
                // empty.
                String uri = optionalItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = optionalItem.uri;
                }
            }
        }

        // The result is always the formatted listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound after the write-settings check: records the request, then
     * either starts SetRingtoneService at once when storage permission is held, or asks for it
     * with requestType as the request code so onRequestPermissionsResult can map the answer back
     * to the sound type.
     */
    private void ensureStoragePermissionAndSet(int requestType, int trackIndex)
    {
        // Stored first because the permission answer arrives later in a separate callback that
        // needs both values.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Runtime check for write access to external storage, where SetRingtoneService gets the
        // audio folder.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog runs the system request only on OK; cancel, the negative
                // button or backing out clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio476149.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestType)
            {
                // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other value starts nothing but still clears the pending request.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct start so a later write-settings return does not replay this
            // request.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Final step of setting a sound: checks in turn that external storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream and, for ringtones, the device
     * has a phone radio; each failure shows its own toast and otherwise SetRingtoneService gets
     * the item, folder and type.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        // SetRingtoneService is passed the playlist folder and works with external storage, so
        // nothing starts unless it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio can't use a ringtone
                    if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item travels as an extra, with the folder used to locate local files and
                    // the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the current playlist to the list, scrolls to the saved list position, and consumes a
     * pending autoplay when the service is already connected; if it is not, onServiceConnected
     * consumes it instead.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Either update playlist, or create the adapter if there is none yet
        if (recyclerView.getAdapter() == null)
        {
            // The activity itself serves as context, click listener and context menu listener of
            // the adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476149);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is the first fully visible row saved by savePlaybackState, defaulting to row
        // 0.
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play
        if (playlist != null && audioService != null)
        {
            // A specific track requested by the intent wins over starting the first track.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A pause on this same playlist is left as the user left it.
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Continues the sound-setting chain after the system write-settings screen: request code 50
     * comes from requestWriteSettingsPermission. If writing is now allowed the saved request moves
     * on to the storage step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // The result code of that screen is not used; the permission is checked again instead.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                // Refusal clears the request so it cannot be resumed later.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons: play hands this playlist to the service and starts
     * the current track, pause and stop send service actions, previous and next go to the service
     * only when it is on this playlist and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Each button sends an intent to the bound service's own class using the action name
            // that service supplies.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before playing, so play always starts
                    // this list even if another was loaded there.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A missing playlist plays index 0.
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on another playlist, previous moves only the highlighted track
                // here and nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // The list is redrawn because the highlighted current track has changed.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: service action when this playlist is playing, otherwise
                // a manual advance of the local selection.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, persisting the choice and
                // showing a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

    /**
     * Runs the per-track context menu actions: the item id carries the track index and the group
     * id picks the action, matching the menu.add calls in onCreateItemContextMenu; unknown groups
     * and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The index is used as given; groups that read the item tolerate a null item, while the
        // sound groups check validity later in startSetRingtoneService.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 11 to 19 are download, playback and cache actions that onCreateItemContextMenu in
        // this class does not add.
        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info is fetched by onPrepareDialog for dialog 3 once pendingItem is set, so
            // pendingItem is assigned before showDialog.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        item1.source.isLive();
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                return true;

            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // Each sound type first needs permission to write system settings; the storage
                    // step follows only after that.
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4: // Share
                if (shareEnabled)
                {
                    // The share intent stays null on any failure, so the chooser opens only when
                    // there is text to share.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            String nowPlaying = buildNowPlayingText(item1);

                            if (nowPlaying.length() == 0)
                            {
                                // Falls back to the app label when the item gives no text.
                                nowPlaying = getString(R.string.listening_to, AppResources.getLabel(this, themeIndex));
                            }

                            // Plain-text send intent, handled by whatever apps accept shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Download, then play: builds a pending intent that asks the audio service to play
            // this track once the download finishes, with the playlist id, the manager's action
            // prefix and a load intent so the service can reload the playlist file if it no longer
            // holds it.
            case 11: // Download, then play
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one by the system and would overwrite each other's extras.
                        int id = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item1.title;

                        // Targets AudioService directly, since the bound service may be absent
                        // when the download completes.
                        Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                        if (list != null)
                        {
                            serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", list.id);
                        }

                        // Tells the service which playlist manager's actions to use.
                        serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476149_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                        }

                        // Load intent for this activity's saved playlist file, wrapped so the
                        // service can start it later.
                        Intent pIntent = Audio476149_PlaylistManager.createLoadIntent(this, "Audio476149_playlist.json");
                        serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pIntent, 0));

                        // A null PendingIntent stops the action with an error toast before any
                        // download is queued.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, id, serviceIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is queued directly; otherwise
                        // the same request is sent as a DOWNLOAD intent, which also starts the
                        // cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item1.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download with no autoplay; live and non-downloadable items are skipped without
            // a message.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.source.isLive())
                    {
                        // Same direct-call or intent choice as the download-then-play group.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(item1.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // Play
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the service's current track on this
            // playlist; for any other row they do nothing.
            case 16: // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex())
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex())
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Restart: for the current track it seeks the player to 0 and resets the stored
            // progress; for any other track it resets only the stored progress, which needs the
            // cache service.
            case 18: // Restart from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // This check decides between the live player and the stored progress alone.
                    if (playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex())
                    {
                        // Current track
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Only stored progress is reset here, so the list redraw below shows the
                        // new progress.
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletion goes through the bound service, or through a DELETE intent that starts the
            // cache service when it is not bound.
            case 19: // Delete from cache
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item1.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in this order: control buttons, list, saved UI state, autoplay flags,
     * then the playlist through either the direct or the playlist-manager path, then volume
     * stream, ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call base method
        super.onCreate(savedInstanceState);

        // The local broadcast manager is taken here because onStart registers the receivers with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup title
        setToolbarTitle(R.string.Audio476149_activity_title);

        // The control panel is inflated from a stub so the layout is set before the buttons below
        // are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached, so updatePlayPauseButtons does not search again.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the recycler can skip its own layout pass when
        // items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is resolved only when not already set.
        if (themeIndex == -1)
        {
            themeIndex = AppResources.resolveDefault(this);
        }

        // Restore UI
        boolean needInfo = false;
        // Restores the track info dialog state and refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was running when the activity was destroyed must restart, which also
            // forces a fresh playlist load below.
            if (pendingItem != null)
            {
                needInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown right away instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags are restored so onCreateOptionsMenu can keep the refresh item and start
            // the spinner.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The autoplay track is taken from the intent only on first creation, so a rotation
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification or recreating never autoplays the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the resources decide the path: expandable
        // playlists are loaded from the saved file, others are built here at once.
        if (!Audio476149_PlaylistManager.isLoading(this))
        {
            // Reads the track types and files arrays to decide whether expansion is needed.
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476149_track_types, R.array.Audio476149_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead
                // while the track info dialog is showing or a lookup is pending.
                long maxAge = (!trackInfoShowing && !needInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // Builds the playlist synchronously from the four resource arrays, with the stored
                // shuffle and repeat modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistKey = "Audio476149/playlist_906522_714185_476149";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio476149_track_files, R.array.Audio476149_track_titles, R.array.Audio476149_track_descriptions, R.array.Audio476149_track_types);
                resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                // Built here, so no manager broadcast will follow and the list is filled at once.
                playlist = resourceExpander.build();

                // Also consumes autoplay if the service connected before this point.
                refreshList();
            }
        }
        else
        {
            // A load is already in progress and its broadcast will deliver the playlist; only a
            // fresh creation recomputes the flag, while a recreation keeps the restored one.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.fromResources(this, R.array.Audio476149_track_types, R.array.Audio476149_track_files);
                refreshNeeded = playlistExpandable;
            }

            // When the manager is expanding, the spinner is shown; it is deferred if the menu is
            // not built yet.
            boolean expanding = Audio476149_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                startRefreshSpinner();
            }
        }

        // Set player stream so that it responds to appropriate volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup banner ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, so rotation stays -1 in that case.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Apply colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress dialog shown while details are
     * fetched; the activity's managed dialogs call onPrepareDialog each time before showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track info
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Title, content view, OK button and cancel handling
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            case 3: // Getting track info
                // Indeterminate because the lookup gives no progress.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                // builds a new dialog and onPrepareDialog starts a new lookup.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action as a toolbar icon when enabled and the refresh item only when the
     * playlist can be expanded; a spinner requested earlier starts once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows the share action directly in the toolbar with the share icon.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for the expanding playlist path.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that startRefreshSpinner could not show while the menu was missing.
            if (progressRunning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class variant that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Setup banner ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup so it does not call back into a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        // Nulled so any late callback treats the service as gone.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; the shuffle items and any repeat item chosen with no playlist also
     * go to the base class, since handled stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";

                // Share text prefers the service's track: its title unless that is the no_track
                // text, plus a space and the URI for a remote item.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // The URI is appended even when the title was skipped, so a remote track
                    // without a title still shares its location.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app label when neither the service nor the playlist gave text.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppResources.getLabel(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            // Saves the list position before expansion so refreshList can scroll back to it after
            // the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;

            // Shuffle items change the mode silently, with no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves list position, player state and current track whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        // Call base method
        super.onPause();

        // Saved after super.onPause, while the layout manager still knows the visible rows.
        savePlaybackState();

        // No longer changing configuration
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the track info fields and, for dialog 3, starts the lookup for
     * pendingItem: station info for a changed live stream, basic info for an unchanged one, and
     * media metadata for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section hides its heading, divider and text together when the value is empty,
            // and shows all three when it has text.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section; the album, year, station and description sections below follow
                // the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is restored only when there is a description, the part tall
                        // enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the dialog's layout; scrolling before layout
                            // would be clamped to 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Read into a local because the callbacks below clear the field.
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get station info rather than file metadata.
                if (item.source.isLive())
                {
                    // Station info is fetched only when the URI differs from lastHtml; a URI equal
                    // to lastHtml, or a null one, shows basic info.
                    if (isNewHtml(item.uri))
                    {
                        final AudioItem item1 = item;

                        HtmlFetchTask.ResponseCallback listener = new HtmlFetchTask.ResponseCallback()
                        {
                            @Override
                            public void onResponseReady(ShoutcastInfo info)
                            {
                                showTrackInfo(item1, info);
                            }

                            @Override
                            public void onResponseError(int errorCode)
                            {
                                showTrackInfo(item1, ShoutcastInfo.empty());
                            }
                        };

                        // Get track details from URL
                        pendingItem = item;
                        // The task is stored so the dialog's cancel handler and onDestroy can stop
                        // it.
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        currentTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // Shows title and description only.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Local and remote tracks share one metadata callback.
                    final AudioItem item1 = item;

                    MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback()
                    {
                        @Override
                        public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description)
                        {
                            // The lookup is over once metadata arrives, so task and item are
                            // cleared before the dialog update is posted.
                            currentTask = null;
                            pendingItem = null;

                            // The callback may run off the main thread, so the dialog switch is
                            // posted to the handler.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // Empty metadata title and description fall back to the item's
                                    // own values.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item1.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoDescription = (description != null && description.length() > 0) ? description : item1.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }

                        @Override
                        public void onIOException(IOException e)
                        {
                            showTrackInfo(item1, ShoutcastInfo.empty());
                        }
                    };

                    pendingItem = item;

                    // Local tracks are read from the app's assets; others are fetched by URI.
                    if (item.isLocal())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;

                        try
                        {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

                            // openFd needs the asset to be stored uncompressed in the package and
                            // throws IOException otherwise, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // An unreadable asset still shows a dialog with the item's basic info.
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item1, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote metadata is read from the URI on a background task.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Nothing to look up, close the progress dialog
                if (handler != null)
                {
                    // No item to look up, for example after recreation once the lookup had
                    // finished, so only the progress dialog is closed.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL marks the off entry; any other mode marks the on entry.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item1 = subMenu.findItem(id);
                if (item1 != null)
                {
                    item1.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Starts on the off entry and is replaced by the entry for the stored mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item1 = subMenu.findItem(id);
                if (item1 != null)
                {
                    item1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the request types from ensureStoragePermissionAndSet; a grant
     * starts the matching sound type, and a cancelled request has empty result arrays so nothing
     * starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, granted or not, including codes
        // passed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to the foreground, an expandable playlist is refreshed according to the
     * manager's stored status: expanded means expand again, saved means reload if older than a
     * day.
     */
    @Override
    protected void onRestart()
    {
        // Call base method
        super.onRestart();

        // Only the expanding path refreshes; a playlist built from resources does not change.
        if (playlistExpandable)
        {
            // Refresh ads
            AdManager.resume();

            // Other statuses cause no reload.
            PlaylistStatus status = Audio476149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale((24 * 60 * 60 * 1000));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call base method
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call base method
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, pending lookup, refresh flags and title so onCreate can
     * restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Call base method
        super.onSaveInstanceState(savedInstanceState);

        // Save UI
        if (pendingItem != null)
        {
            // Saved only when a lookup is running; onCreate uses its presence to restart the
            // lookup.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // earlier value in the field is not written.
        if (trackInfoShowing)
        {
            if (trackInfoView != null)
            {
                // save trackScrollY
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded against doing it
     * twice, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        // Call base method
        super.onStart();

        // Player type is read before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind song service
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so a repeated onStart does not bind again while the
            // connection is pending.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride on the binding intent.
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Cache service binding, answered by cacheConnection.
        if (!cacheBound)
        {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects too, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        // Call base method
        super.onStop();

        // Save the playlist when it was expanded from resources
        if (playlistExpandable)
        {
            // The playlist is not saved while the manager is saving or expanding, so two writes do
            // not run at once.
            if (!Audio476149_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // A sync still running would use the cache service after unbinding.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind song service
        if (serviceBound)
        {
            // Both binding flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar are dropped so the next refresh finds them again and
        // treats the title as missing.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears the deferred flag.
        stopRefreshSpinner();
    }

    /**
     * Applies colours from the toolbar swatch: bg -1 means no background colour, and popup becomes
     * the accent, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int popup)
    {
        // The control panel takes the toolbar background colour.
        if (bg != -1)
        {
            toolbarColor = bg;

            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null)
            {
                root.setBackgroundColor(toolbarColor);
            }
        }

        // Recolouring also recomputes the inactive tint from the new accent.
        applyThemeColors(popup);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets accentColor from the argument or, when it is -1, from the toolbar theme, then derives
     * inactiveColor as a contrast colour and tints every control.
     */
    private void applyThemeColors(int accentColor)
    {
        // With no toolbar theme attribute the accent keeps its previous value.
        if (accentColor == -1)
        {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                android.content.res.Resources.Theme toolbarTheme = ThemeUtils.themeFor(this, resId);
                int color = ThemeUtils.readColor(toolbarTheme);
                this.accentColor = color;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // inactiveColor defaults to the accent so the indicators stay visible even without a theme
        // to derive a contrast from.
        this.inactiveColor = this.accentColor;
        {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                android.content.res.Resources.Theme toolbarTheme = ThemeUtils.themeFor(this, resId);
                // Contrast colour worked out from the toolbar theme against the current accent.
                int color = ThemeUtils.contrastColor(toolbarTheme, this.accentColor);
                this.inactiveColor = color;
            }
        }

        // Play, pause, previous, next and the time and title texts take the accent.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; the update indicator methods switch
        // them to the accent when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it; the
     * result arrives as the PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476149_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistKey = "Audio476149/playlist_906522_714185_476149";

        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        // The manager receives a fresh playlist through its static handoff before the intent is
        // sent, so the expansion starts from the current modes, owner and key.
        Audio476149_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476149_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476149_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476149_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476149_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476149_playlist.json");
        // Asks the manager to save the expanded playlist to the named file.
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Uses the application context in the intent so the service request is not tied to this
        // activity.
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file within the given age; the reply is the
     * PLAYLIST_LOADED broadcast or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.LOAD", null, this, Audio476149_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476149_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Swaps a newly loaded or expanded playlist into the service, keeping the service's current
     * track and player state. When the service holds an unrelated playlist it returns without
     * changes.
     */
    private void mergePlaylist(Playlist playlist1)
    {
        if (audioService != null && playlist1 != null)
        {
            // A service with no playlist simply receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();

                // A different instance has to be mapped onto the new list; the same instance needs
                // no index lookup.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // The service is playing some other playlist, which is left alone.
                    if (!servicePlaylist.matches(playlist1))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 playing X, and the new list inserted a
                    // track before X so index 3 holds Y; indexOf(X) returns 4, or indexOfUri if
                    // the items differ but the URI matches, and 4 becomes the current index.
                    if (index == -1 || !AudioItem.isSame(playlist1.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist1.indexOf(item);
                            if (index == -1)
                            {
                                index = playlist1.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that could not be found leaves the new list's own current index.
                    if (playlist1.isValidIndex(index))
                    {
                        playlist1.setCurrentIndex(index);
                    }
                }

                // Preserve player state
                playlist1.playerState = audioService.getPlayerState();
            }

            // Swap out the playlist
            audioService.setPlaylist(playlist1);
            audioService.startPosition = 0;
        }
    }

    /**
     * Before API 23 (Marshmallow) the write-settings permission is granted at install, so only
     * newer versions need the runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;

        // Settings.System.canWrite reports whether the user allowed this app to change system
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Treats a device with no TelephonyManager as having a radio; any phone type other than NONE
     * counts.
     */
    private boolean hasCellRadio()
    {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null URI is never new; otherwise any URI different from lastHtml is.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = false;

        if (html != null)
        {
            newHtml = !html.equals(lastHtml);
        }

        return newHtml;
    }

    /**
     * Uses matches rather than identity, so a copy of this playlist held by the service still
     * counts.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Plays one track of this playlist: makes it current, hands the playlist to the service and
     * sends a play intent; when the service is not bound it binds with the same intent and leaves
     * the UI update to onServiceConnected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so the index must be in the adapter's range or
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi fetch the new track title
            // from the service.
            titleView = null;

            // Binding from here keeps the service reference for later controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Rebuilds the seek bar, times, title and play or pause buttons from the service; when the
     * service is not on this playlist everything resets to the no-track state.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only while the service plays or holds this playlist.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Seek bar units are those of getDuration, so progress and position share one
                    // scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when missing or showing no_track,
                    // so a now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    String text = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(text);

                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(text);
                    // Starts the once-a-second poll only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replacing the listener on each refresh keeps a single listener on the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the code report fromUser
                        // false, so they do not loop back into seekTo.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No track of this playlist is playing, so every control goes back to the empty
                // state and the list is redrawn without a current track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written: records the request
     * and explains why, then opens the system write-settings screen on OK; the answer arrives in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Cancel, the negative button or backing out drops the request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                // The request code 50 is what onActivityResult checks to resume
                                // the chain.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Saves to this activity's own preferences the first fully visible row as listIndex, plus the
     * playlist's player state name and current index.
     */
    private void savePlaybackState()
    {
        int index = 0;

        if (layoutManager != null)
        {
            // -1 when no row is fully visible, which is saved as row 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // refreshList reads listIndex to scroll back after a reload.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the current playlist to the activity's playlist file through the manager's static
     * handoff; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.SAVE", null, this, Audio476149_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476149_playlist.json");
        // The handoff must be set before the intent is sent so the manager saves this playlist.
        Audio476149_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Finds the time view on first use and ignores the call while the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file shared by any activity using the same name, unlike the per-activity
     * file in savePlaybackState; it stores the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, default OFF; the playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultId = Playlist.RepeatMode.OFF.name();
            String id = prefs.getString("REPEAT_MODE", defaultId);
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(id);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            else if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with default
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String sequential = Playlist.ShuffleMode.SEQUENTIAL.name();
            String tmpMode = prefs.getString("PLAYLIST_MODE", sequential);
            shuffleMode = Playlist.ShuffleMode.valueOf(tmpMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns the display label for a RingtoneManager type, used in error toasts.
     */
    private String getTypeLabel(int type)
    {
        String label = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            // Callers pass only the three RingtoneManager types, so other values are rejected with
            // an exception.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Applies a repeat mode to the service and this playlist, redraws the indicator, persists it
     * and shows the optional toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's, redraws the indicator, persists
     * it and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the order right away; turning it off only changes the
            // mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when it is a different instance,
                // so a shared instance is not shuffled twice.
                if (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Finds the total-time view on first use, like setCurrentTimeText.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text even when no title view exists, so it can be saved and compared later.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Builds a message dialog whose OK and cancel buttons share one listener; the listener tells
     * them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Message, OK and cancel buttons, cancel handling
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * Shows track info built from the item and optional station info: clears the lookup state at
     * once, then on the handler closes the progress dialog and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared before posting so a cancel arriving meanwhile finds no task.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String statusText = "";
                    // Info that is the ShoutcastInfo.empty() instance counts as no info, leaving
                    // only title and description.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        // With a station name the title reads item title, a blank line, then the
                        // station name.
                        trackInfoTitle = (info.getStationName().length() > 0) ? (item.title + line + line + info.getStationName()) : item.title;
                        statusText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusText += line + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        statusText += line + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += line + getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += line + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // The station section is filled with the status lines, or empty so
                    // onPrepareDialog hides it.
                    trackInfoShoutcast = statusText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores empty messages and reuses the single toast.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Created once with empty text; later calls only change its text.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view, or defers the spinner
     * until onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshSpinner()
    {
        boolean flag;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        else
        {
            // Start once the menu item exists
            flag = true;
        }

        // True means the spinner is still owed.
        progressRunning = flag;
    }

    /**
     * Collapses the spinner if shown and drops any deferred request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Stops blinking and makes the time visible, so a stop during an invisible phase does not
     * leave it hidden.
     */
    private void stopTimeBlink()
    {
        if (progressBlinker != null)
        {
            // Does nothing until the time view has been found.
            if (currentTimeView != null)
            {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of play or pause; pause appears only when playback is running on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another playlist still shows play here.
        playing = (playing && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the accent tint; every other mode shows the shuffle icon
     * with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only the tint changes for shuffle on.
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * accent, ALL_TRACKS the repeat icon with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The distinct icon is how repeat-one differs from repeat-all.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Row taps play the tapped track; negative indices, such as a position already gone from the
     * list, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row; every entry stores the row index as its item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid indices get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled)
            {
                if (hasCellRadio())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Has an empty onReceive, so any broadcast it receives is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither broadcast triggers any action here
            if (!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager replies: a loaded or expanded playlist replaces the current one, is
     * merged into the service and shown; a missing saved playlist starts an expansion; an
     * expansion error stops the spinner; a save reply is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared by full name, so unrelated actions fall through every branch.
            String action = intent.getAction();

            // Loaded from the saved file.
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine if playing the current playlist
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever the saved playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist playlist1 = Audio476149_PlaylistManager.getLoadedPlaylist();

                // A null handoff leaves the current playlist unchanged.
                if (playlist1 != null)
                {
                    // Apply the loaded playlist
                    playlist = playlist1;

                    // Apply modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure playback is correct when service is available
                    mergePlaylist(playlist);

                    // Refresh list
                    refreshList();

                    // Update UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    // Computed before the swap against the old playlist; true also when the
                    // service had no playlist, so it then receives the new one directly.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws controls after the swap, since the service may now hold the new
                    // playlist.
                    refreshPlaybackUi();

                    // Blink the time display while this playlist is paused
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, expand it from resources
                expandPlaylist();
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine if playing the current playlist
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Same handling as a load, without saving again, since the expansion was asked to
                // save.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist playlist1 = Audio476149_PlaylistManager.getLoadedPlaylist();

                if (playlist1 != null)
                {
                    // Apply the loaded playlist
                    playlist = playlist1;

                    // Apply modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure playback is correct when service is available
                    mergePlaylist(playlist);

                    // Refresh list
                    refreshList();

                    // Update UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As in the loaded case, the service takes the new playlist only if it was on
                    // the old one or had none.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshSpinner();
            }
            else if (!"com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error branch reads the status to find out which operation failed.
                String statusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist must not change this screen.
            if (!isPlayingPlaylist())
            {
                return;
            }

            // Each state change also resyncs the cache records with playback.
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action))
            {
                startCacheSync();
                String state = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and time, shows play, stops the blink and clears a
                    // real title.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A title already showing no_track is kept; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the controls, which also starts the position poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                }

                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped until the seek bar has been found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; when the service is stopped and a real title is
                // shown, the new text is blanked instead, like the Stopped state.
                String nowPlaying = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Owner must be set before execute because doInBackground reads the activity through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with
     * current playback; doInBackground reports whether any record changed, and onPostExecute
     * redraws the list in that case unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, service and cache service are read; set by startCacheSync
         * before execute.
         */
        Audio476149 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Reads the fields once at the start; the activity may change them on the main thread
            // while this runs.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean isChanged = false;

            if (playlist != null && owner.audioCacheService != null)
            {
                // File checks run only when keep-cached is on; with it off fileExists stays false,
                // so kept flags are dropped and downloaded records go back to NONE.
                boolean cacheMode = CacheSettings.isKeepCached();
                boolean cacheQueued = CacheSettings.isAutoDownload();
                boolean isPlaying = false;

                if (audioService != null)
                {
                    isPlaying = playlist.matches(audioService.getPlaylist());

                    // An empty placeholder when this playlist is not playing, so isSameTrack
                    // matches no item.
                    AudioItem item = AudioItem.empty();
                    if (isPlaying)
                    {
                        item = audioService.getCurrentItem();
                    }

                    int count = playlist.size();
                    // Checks isCancelled each step so a newer sync or onStop ends this loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item1 = playlist.getItem(i);
                        if (item1 != null)
                        {
                            String uri = item1.uri;
                            boolean isCurrentItem = item1.isSameTrack(item);

                            // Only tracked URIs have a cache record to reconcile.
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A kept item is checked for its file; example: keep-cached on and
                                // the file deleted, so kept is cleared and a change is reported.
                                if (cacheItem.kept)
                                {
                                    // Drop the kept flag when the cached file is gone
                                    boolean fileExists = false;

                                    // The file path comes from the cache service's mapping of the
                                    // record's stored path.
                                    if (cacheMode && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
                                    {
                                        String filename = owner.audioCacheService.getCachePath(cacheItem.path);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setKept(uri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record becomes kept when its file exists and
                                    // goes back to NONE when it is missing; either way a change is
                                    // reported.
                                    boolean fileExists = false;

                                    if (cacheMode && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
                                    {
                                        String filename = owner.audioCacheService.getCachePath(cacheItem.path);
                                        File file = new File(filename);
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setKept(uri, true);
                                    }

                                    isChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are queued again for download when auto-download
                                // is on and the item is downloadable and not live.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Download if enabled
                                    if (item1.isDownloadable())
                                    {
                                        if (!item1.source.isLive())
                                        {
                                            owner.audioCacheService.enqueueDownload(item1.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Stop if playing other than current item
                                    if (!isPlaying || !isCurrentItem)
                                    {
                                        // A record still marked playing or streaming for anything
                                        // but the current item is set to STOPPED.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // Synchronize current item state
                            if (isPlaying && isCurrentItem)
                            {
                                // The current item's record follows the service: streaming or
                                // playing while playing, paused while paused; other states leave
                                // the record alone.
                                CacheItem.CacheState state = null;

                                // Runs for the current item whether or not it is tracked, so a
                                // first play creates its state record.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                // Null here means the service is neither playing nor paused.
                                if (state != null)
                                {
                                    owner.audioCacheService.setStatus(uri, state);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only check the cached files
                    int count = playlist.size();
                    // Without a service only the kept and downloaded file checks run, with no
                    // playback state updates.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item1 = playlist.getItem(i);
                        if (item1 != null)
                        {
                            String uri = item1.uri;
                            // Untracked items have no record to check.
                            if (!owner.audioCacheService.isTracked(uri))
                            {
                                continue;
                            }

                            // Same file rules as the branch with a service.
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.kept)
                            {
                                // Drop the kept flag when the cached file is gone
                                boolean fileExists = false;

                                if (cacheMode && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
                                {
                                    String filename = owner.audioCacheService.getCachePath(cacheItem.path);
                                    File file = new File(filename);
                                    fileExists = file.exists();
                                }

                                if (!fileExists)
                                {
                                    owner.audioCacheService.setKept(uri, false);
                                    isChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;

                                if (cacheMode && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
                                {
                                    String filename = owner.audioCacheService.getCachePath(cacheItem.path);
                                    File file = new File(filename);
                                    fileExists = file.exists();
                                }

                                // Missing file resets to NONE, present file marks kept.
                                if (!fileExists)
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    owner.audioCacheService.setKept(uri, true);
                                }

                                isChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService audioCacheService1 = owner.audioCacheService;
            }

            // The flag is boxed because the raw AsyncTask returns Object.
            return new Boolean(isChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean aBoolean = (Boolean) result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && aBoolean && owner.recyclerView != null)
            {
                // Refresh UI
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
