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
 * The activity is the click listener for the player buttons and also the adapter's item click and
 * context menu listener, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter. Playback commands go to the service as startService intents built from the
 * service's own action strings and class, while read-only queries such as position, duration and
 * state go straight to the bound instance.
 */
public class Audio476137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // -----------------------------------------------------------------------------------------------------------------------------------------------------
    //                                                             Structs
    // -----------------------------------------------------------------------------------------------------------------------------------------------------
    //....................................................................................................................................................................

    public class AudioServiceReceiver extends BroadcastReceiver {

        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .
        // onReceive()
        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the audio service's local broadcasts registered in onStart. Each action
            // updates only the controls it affects, and views that onStop nulls are looked up
            // again where needed.
            String action;
            action = intent.getAction();

            // Broadcasts about another playlist are dropped, so a list that is open while a
            // different one plays keeps its idle controls. isPlayingThisPlaylist is also false
            // while audioService or playlist is still null, for example before the service
            // connects, so early broadcasts are ignored too.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change first restarts the cache sync, so each row's cache state (playing,
            // streaming, paused or stopped) follows the new player state as well as the controls
            // do.
            if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
                startCacheSync();
                String json;
                json = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state;
                // The STATE extra holds an enum constant's name. valueOf throws
                // IllegalArgumentException for a name that is not a PlayerState constant and
                // NullPointerException if the extra is missing, and neither is caught here.
                state = AudioService.PlayerState.valueOf(json);
                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop and reassigned only by
                        // updatePlaybackUi, so it may need a fresh lookup here before it can be
                        // reset to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Passing false always shows the play button and hides pause, whatever the
                        // service is doing.
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText holds the last text given to setTrackTitle. On stop the title
                        // is blanked unless it already reads the no-track string, which is left in
                        // place so the idle message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        // While paused the blinker flips the current time label between visible
                        // and invisible. The Stopped, Playing and Preparing cases call
                        // stopBlinking, which ends that and leaves the label visible.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi rereads duration, position and title from the service
                        // and schedules progressUpdater, which then moves the seek bar once a
                        // second for as long as the service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // While preparing there is no progress yet, so the title comes straight
                        // from the service and the bar and time label reset to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        // Passing true shows pause and hides play, but only because
                        // isPlayingThisPlaylist held at the top of onReceive;
                        // updatePlayPauseButtons checks it again.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                }

                // Each row draws its own playing or cache state, so the whole list is redrawn
                // after any state change rather than a single row.
                RecyclerView.Adapter oldAdapter;
                oldAdapter = recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;
                    // The seek position is in the same unit as the bar's maximum, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns the same
                    // number into the time label text.
                    seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                text = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text falls back to the no-track string, which
                // then becomes the title and statusText.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null) {
                    // A non-empty text is still blanked when the service is stopped and the title
                    // does not already read no-track, matching what the Stopped case of
                    // STATE_CHANGED does.
                    AudioService.PlayerState state;
                    state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line through setTrackTitle, so they also
                // become statusText; a missing message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    } // AudioServiceReceiver


    //....................................................................................................................................................................

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop,
         * the same as the other receivers here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver


    //....................................................................................................................................................................

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .
        // onReceive()
        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // AudioCacheServiceReceiver


    //....................................................................................................................................................................

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .
        // onReceive()
        // . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager service's replies to the LOAD, EXPAND and SAVE requests
            // that loadPlaylist, expandPlaylist and savePlaylist send. The playlist itself is not
            // in the intent; it is read from the manager's static holder.
            String action;
            action = intent.getAction();
            if ("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the playlist field is replaced, so it compares the
                // service's list with the old one. A bound service with no list at all also
                // counts, so it is handed the new list below.
                boolean playing;
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode;
                // Modes are read before the swap because the loaded playlist carries whatever
                // modes were saved with it; copying these onto it makes the user's current choice
                // apply to the fresh list.
                repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist;
                // null from the holder leaves the current list and the whole UI untouched; only a
                // non-null playlist replaces the field.
                loadedPlaylist = Audio476137_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist gives the new list to the service and, when the service
                    // was already playing an equal list, moves the new list's selection to the
                    // service's current track so the highlighted row stays right.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Saving right after a load writes the list back with the current modes,
                    // through the same static holder that savePlaylist sets before starting SAVE.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are rebuilt from the service, since the new list
                    // object may now be the one isPlayingThisPlaylist matches.
                    updatePlaybackUi();

                    // updatePlaybackUi never starts the blinker, so a paused player on this list
                    // restarts it here to keep the paused time label flashing.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports nothing loaded, the list is built again from the
                // resource arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding, and without the playback UI
                // refresh and blinker restart.
                boolean playing;
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist;
                loadedPlaylist = Audio476137_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped whether or not a playlist came
                // back from the holder.
                stopRefreshAnimation();
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString;
                // The status extra is a PlaylistStatus name and valueOf throws on an unknown one.
                // Only an expand failure needs action, stopping the spinner; load and save
                // failures change nothing on screen.
                playlistStatusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus errorStatus;
                    errorStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver


    //....................................................................................................................................................................

    /** Cancels a cache sync still running and starts a new one. */
    private void startCacheSync() {
        // Only one sync runs at a time. cancel(true) makes the old task's loop end at its next
        // isCancelled check, and a cancelled AsyncTask gets onCancelled instead of onPostExecute,
        // so its result never redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's playlist, audio service and cache service through this
        // reference, so it must be set before execute.
        cacheSyncTask.activity = this;
        // execute has to be called on the main thread; the receivers, the cache service connection
        // and the broadcast paths that call startCacheSync all run there.
        cacheSyncTask.execute();
    }

    /**
     * Walks the playlist in the background and brings each tracked track's cache record in line
     * with the files on disk and with what the player is doing. It returns true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio476137 activity;

        @Override
        protected final void onPostExecute(Boolean updated) {
            // doInBackground always returns a non-null Boolean, so the comparison unboxes without
            // meeting null; a cancelled task skips the redraw.
            if (!isCancelled() && updated == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nothing
        }

        @Override
        protected final Boolean doInBackground(Object[] p) {
            // The playlist and audio service are read once into locals, so a later swap of the
            // activity's playlist does not change the list being walked. The cache service is
            // still read through the activity on each use.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updated;
            updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                // keepOffline and shouldDownload come from the cache settings. When keepOffline is
                // false, fileExists below is false for every record, so all kept flags are cleared
                // and every downloaded record goes back to NONE.
                boolean keepOffline = CacheSettings.isKeepCached();
                boolean shouldDownload = CacheSettings.isAutoDownload();

                AudioItem currentTrack;

                // With a bound audio service the pass also reconciles playing states; the else
                // branch further down repeats only the file checks.
                if (audioService != null) {
                    boolean playlistMatch;
                    playlistMatch = playlist.matches(audioService.getPlaylist());

                    // When the service plays another list, the current track is the empty item, so
                    // no row in this list counts as current and any PLAYING or STREAMING row is
                    // stopped.
                    if (playlistMatch) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // isCancelled is checked on each step so that a newer sync from startCacheSync
                    // can stop this one part way through a long list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track;
                        track = playlist.getItem(i);
                        if (track == null)
                            continue;

                        String trackUrl;
                        trackUrl = track.uri;
                        boolean isCurrentTrack;
                        isCurrentTrack = track.isSameTrack(currentTrack);

                        // Only tracks the cache service already knows are reconciled against
                        // files; an unknown URL skips to the current-track step at the end of the
                        // loop body.
                        if (activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cacheItem;
                            cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                            // A kept record loses its kept flag when its file is gone, or always
                            // when keepOffline is off; a kept record whose file exists is left
                            // alone.
                            if (cacheItem.kept) {
                                boolean fileExists;
                                fileExists = keepOffline && activity.isCachedFile(cacheItem.path);
                                if (!fileExists) {
                                    activity.audioCacheService.setKept(trackUrl, false);
                                    updated = true;
                                }
                            } else {
                                // A downloaded record that is not kept becomes kept if its file
                                // exists and drops back to NONE otherwise. Example: with
                                // keepOffline false, fileExists is false, so every such record
                                // goes to NONE and updated becomes true.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = keepOffline && activity.isCachedFile(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setKept(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState cacheState;
                            // The state is read from the record fetched before the setters above
                            // ran, and the branches below act on that value.
                            cacheState = cacheItem.state;

                            // Queued tracks go to the download queue only when auto-download is on
                            // and the track is downloadable and not a live source; a queued track
                            // that fails either test stays queued.
                            if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.source.isLive()) {
                                    activity.audioCacheService.enqueueDownload(track.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistMatch || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused; other player states leave its record as
                        // it is. This step runs for untracked URLs as well.
                        if (playlistMatch && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, with the same kept
                    // and downloaded rules as above, and untracked URLs are skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track;
                        track = playlist.getItem(i);
                        if (track == null)
                            continue;

                        String trackUrl;
                        trackUrl = track.uri;
                        if (!activity.audioCacheService.isTracked(trackUrl))
                            continue;

                        CacheItem cacheItem;
                        cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                        if (cacheItem.kept) {
                            boolean fileExists;
                            fileExists = keepOffline &&
                                    activity.isCachedFile(cacheItem.path);

                            if (!fileExists) {
                                activity.audioCacheService.setKept(trackUrl, false);
                                updated = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists;
                                fileExists = keepOffline &&
                                        activity.isCachedFile(cacheItem.path);
                                if (fileExists) {
                                    activity.audioCacheService.setKept(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(updated);
        } // doInBackground()

    } // CacheSyncTask


    //....................................................................................................................................................................
    //                                                        Public Fields
    //....................................................................................................................................................................

    int trackInfoScrollY;

    /**
     * Contents of the track info dialog. They are filled by fillTrackInfo or the metadata
     * callback, read by onPrepareDialog, and saved and restored across recreation together with
     * trackInfoScrollY.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The fetch that is running for the progress dialog, either a station fetch or a metadata
     * read. It is cancelled when the progress dialog is cancelled or the activity is destroyed,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The track whose details are being fetched; non-null while the progress dialog waits. It is
     * saved in onSaveInstanceState and read back in onCreate, where a non-null value also sets the
     * playlist load age to zero.
     */
    AudioItem gettingTrackInfo;

    /**
     * Compared by isDifferentFromLastHtml against a live stream's URI to decide whether a station
     * fetch is needed; saved and restored with the instance state.
     */
    volatile String lastHtml;

    //....................................................................................................................................................................
    //                                                      Protected Fields
    //....................................................................................................................................................................

    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate before any receiver is registered. Several methods, such as onClick,
     * playTrack and updatePlaybackUi, call getAdapter on it with no null check, so the layout must
     * contain the recycler.
     */
    protected RecyclerView recyclerView;


    //....................................................................................................................................................................
    //                                                       Private Fields
    //....................................................................................................................................................................

    int themeColor;
    /**
     * True on a fresh launch that did not come from a notification. The first track then plays
     * once both the service and the playlist are ready, in refreshList or onServiceConnected, and
     * the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * The refresh action item, or null when the menu lacks it or is not built yet.
     * startRefreshAnimation records a pending start in progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Kept while the user visits system settings or answers the permission prompt, so the result
     * callbacks know which kind of sound to set and for which row.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * The list this screen shows. onServiceConnected replaces it with the service's own list when
     * the two match, so both sides then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Row from the AutoPlayTrack intent extra on a fresh launch, -1 when none. It is played at
     * most once, in refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * One toast is reused by showToast, so a new mode message replaces the text of the same toast.
     */
    private Toast toast;
    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady when it reports one.
     */
    private int musicControlsColor;
    /**
     * accentColor tints play, pause, previous, next, the title and both time labels, and the
     * repeat and shuffle icons when their mode is on; iconColor tints those two icons when off.
     */
    private int accentColor;
    private int iconColor;

    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding marks a bind that is in
     * flight, so onStart does not bind a second time before the first connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection and null until then. While it is null the download and delete
     * actions fall back to intents sent to AudioCacheService, and cancelling a download does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The latest sync task; cancelled and replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheHelper pendingCacheSetup;

    /**
     * All three receivers register with this local manager in onStart, so the broadcasts they get
     * come only from this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Which context menu entries and the share action are offered; the constructor sets every one
     * of them true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Asks onCreateOptionsMenu to start the refresh spinner once the menu exists.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays need the expand step; gates saving in onStop and reloading in
     * onRestart, and is saved across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the blinker applies to the current time label on its next tick; flipped after
     * each tick.
     */
    private boolean labelVisible;

    private BlinkTimer blinker;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted to it from
     * fetch callbacks run on the main thread.
     */
    private final Handler handler;
    /**
     * Reposts itself after 1000 ms for as long as the service reports playing, moving the seek bar
     * and current time label.
     */
    private Runnable progressUpdater;

    /**
     * Screen rotation read in onCreate, -1 until then.
     */
    private int displayRotation;


    //....................................................................................................................................................................
    //                                                         Constructor
    //....................................................................................................................................................................

    public Audio476137() {

        // -1 means no theme color chosen yet; onCreate replaces it with the default theme color.
        themeColor = -1;
        // -1 in both means no set-as request is pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // accentColor and iconColor start at this fixed value; applyThemeColors in onCreate
        // replaces it, except that accentColor keeps it when no toolbar theme is found.
        accentColor = iconColor = -536870913;

        serviceBound = false;
        serviceBinding = false;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;

        labelVisible = false;
        // Bound to the thread running the constructor, which for an activity is the main thread.
        handler = new Handler();

        // toggles the current time label while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            // Each tick shows or hides the label and flips labelVisible, so the label alternates
            // on every period of the timer.
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                    labelVisible = !labelVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reads the position fresh from the service on each run, so a seek made elsewhere
                // shows up within a second.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position;
                        position = audioService.getPosition();
                        // A position of -1 means the service has none. The bar still receives -1,
                        // which SeekBar clamps to its minimum, and the label shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText( TimeFormatter.format(position) );
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        boolean playing;
                        playing = audioService.isPlaying();
                        // Only rescheduled while playing, so pausing or stopping ends the loop;
                        // updatePlaybackUi starts it again when playback resumes.
                        if (playing) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // -1 means no autoplay request until onCreate reads the intent.
        displayRotation = -1;
        autoPlayTrack = -1;

    } // constructor


    //....................................................................................................................................................................
    //                                                     Public Virtual Methods
    //....................................................................................................................................................................

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()


    //....................................................................................................................................................................

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If access is now granted and a request is pending, it continues into the storage
        // permission step; if not, the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //....................................................................................................................................................................

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view does nothing.
        if (v != null) {
            int action;
            action = v.getId();
            if (action == R.id.play) {
                if (audioService != null) {
                    // Play first hands this activity's playlist to the service, so pressing play
                    // on a list the service was not playing switches the service to it, then
                    // starts at the list's current index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    int trackIndex;
                    // The first track is used only when there is no playlist; otherwise the list's
                    // own current index is sent.
                    trackIndex = 0;

                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                    // The command goes as a startService intent to the service class that is
                    // bound, with the track index and a player type of 0.
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (action == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (action == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (action == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // they only move the selection in the local list and redraw the rows, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter oldAdapter;
                        oldAdapter = recyclerView.getAdapter();
                        if (oldAdapter != null) {
                            oldAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Without a playlist the user gets an error toast instead of a silent
                        // no-op.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist that this step comes from the user rather than
                        // from a track ending.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter oldAdapter;
                        oldAdapter = recyclerView.getAdapter();
                        if (oldAdapter != null) {
                            oldAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action == R.id.indicator_shuffle) {
                // The shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode mode;
                mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text;
                    text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text;
                    text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (action == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // Each tap on the repeat icon moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF; for example, two taps starting from OFF give ALL_TRACKS.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }

    } // onClick()


    //....................................................................................................................................................................

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as
        // onCreateItemContextMenu adds them. Example: group 2 with id 5 sets the sixth row's track
        // as the notification sound.
        int position;
        position = item.getItemId();
        if (position != -1) {
            int menuId;
            menuId = item.getGroupId();

            // Group 6 only records the item and opens the progress dialog; onPrepareDialog then
            // starts the actual fetch for gettingTrackInfo.
            if (menuId == 6) {
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        gettingTrackInfo = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            } else {
                Intent intent;
                intent = null;

                switch (menuId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // On API 23 and later setting a sound first needs write-settings
                            // access. Without it the user is sent to system settings, and the
                            // request resumes in onActivityResult.
                            if (canWriteSettings()) {
                                setAsWithPermission(1 /*RINGTONE*/, position);
                            } else {
                                requestWriteSettingsPermission(1 /*RINGTONE*/, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(2 /*NOTIFICATION*/, position);
                            } else {
                                requestWriteSettingsPermission(2 /*NOTIFICATION*/, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(3 /*ALARM*/, position);
                            } else {
                                requestWriteSettingsPermission(3 /*ALARM*/, position);
                            }
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled) {
                            String shareText;
                            // The share text is built by getNowPlayingText from the item's title,
                            // album, artist, year and, for remote items, its URI; an empty result
                            // falls back to the app label.
                            shareText = "";
                            int errorMessageResId;
                            errorMessageResId = 0;
                            if (playlist != null) {
                                AudioItem audioItem;
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    shareText = getNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppResources.getLabel(this, themeColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    errorMessageResId = R.string.error_could_not_get_selected_item;
                                    // Both error paths show a toast and leave intent null, so no
                                    // share sheet opens.
                                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorMessageResId = R.string.error_no_playlist;
                                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Downloads a track and then plays it. A PendingIntent for the service's PLAY
                    // action, carrying the row, the playlist owner, the manager prefix, the title
                    // and a PendingIntent that reloads the saved playlist, becomes the cache
                    // service's autoplay intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                int requestId;
                                // Separate ids keep the load and play PendingIntents distinct,
                                // because PendingIntents with equal intents and request codes
                                // resolve to the same one and would share extras.
                                requestId = IdGenerator.next();
                                Playlist onceList;
                                onceList = playlist;
                                String title;
                                title = audioItem.title;

                                Intent playIntent =
                                        new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                                if (onceList != null)
                                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", onceList.ownerName);
                                playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476137_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);

                                // The reload intent names the same JSON file that loadPlaylist and
                                // savePlaylist use.
                                Intent loadIntent = Audio476137_PlaylistManager.createLoadIntent(this, "Audio476137_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0);
                                playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent;
                                pendingIntent =
                                        PendingIntent.getService(this, requestId, playIntent, 0);

                                // With the cache service bound the download starts directly;
                                // otherwise an intent starts AudioCacheService with the same URI,
                                // an autoplay flag and the same play intent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent(
                                                        "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Queues a download without playing it, by direct call or by an intent with
                    // autoplay off; live and non-downloadable items are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it the item is left as it
                    // is.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both groups play the row through playTrack, the same as a tap on the row.
                    case 14:
                    case 15:
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pauses, but only when the service holds this playlist and the row is
                    // playable; startPosition is reset and autoplay turned off before the pause is
                    // sent.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean playingTrack;
                            playingTrack = playlist.matches(audioService.getPlaylist());
                            if (playingTrack && playlist.isPlayable(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    // Stops under the same conditions and with the same resets as the pause above.
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean playingTrack;
                            playingTrack = playlist.matches(audioService.getPlaylist());
                            if (playingTrack && playlist.isPlayable(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent =
                                        new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    // Restarts a track from zero. When this list is playing and the row is
                    // playable the service seeks to 0; in both cases the cache service's stored
                    // progress for the track is set to 0 and the rows redrawn, but only if that
                    // service is bound.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean playingTrack;
                            playingTrack = playlist.matches(audioService.getPlaylist());
                            boolean refresh;
                            refresh = false;
                            if (playingTrack && playlist.isPlayable(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    String trackPath;
                                    trackPath = playlist.getUri(position);
                                    audioCacheService.setProgress2(trackPath, 0);
                                }
                                refresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    String trackPath;
                                    trackPath = playlist.getUri(position);
                                    audioCacheService.setProgress2(trackPath, 0);
                                    refresh = true;
                                }
                            }

                            if (refresh) {
                                RecyclerView.Adapter oldAdapter;
                                oldAdapter = recyclerView.getAdapter();
                                if (oldAdapter != null) {
                                    oldAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent =
                                            new Intent(
                                                    "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    // Groups not listed here go to the superclass; an item id of -1 skips the
                    // whole dispatch and also goes there.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            // Every listed group counts as handled, even when its guards stopped it from doing
            // anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    //....................................................................................................................................................................

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476137_activity_title);

        ViewStub controlsStub;
        // The controls layout is inflated into the stub. With NO_ID the inflated view keeps the id
        // from its own layout instead of taking the stub's inflated id.
        controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView;
            controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Fixed size lets the recycler skip relayout when only row contents change, as happens on
        // every notifyDataSetChanged here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor stays -1 until here, so onCreate is where the default theme color is chosen.
        if (themeColor == -1) {
            themeColor = AppResources.resolveDefault(this);
        }

        boolean showTrackInfo;
        showTrackInfo = false;

        // Restores the dialog state, the status text and the refresh flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_KEY);
            showTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch that was in progress also counts as showing track info, which only changes
            // the load age used further down.
            if (gettingTrackInfo != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY,0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // setTrackTitle writes statusText back and shows it on the title view if one is found.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification;
        fromNotification = false;

        Intent intent;
        intent = getIntent();
        if (intent != null) {
            // The autoplay row is taken from the intent only on a first creation; when saved state
            // exists it is -1, so a recreated screen does not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch opened from a notification does not start the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the list is either loaded from its saved JSON,
        // for expandable resources, or built at once from the resource arrays.
        if (!Audio476137_PlaylistManager.isLoading(this)) {
            // fromResources reports, from the track type and file arrays, whether this list needs
            // the expand step.
            playlistIsExpandable = Playlist.fromResources(
                    this,
                    R.array.Audio476137_track_types,
                    R.array.Audio476137_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // Zero is passed as the age limit while a track info dialog is up or pending;
                // otherwise 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, is passed.
                maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0L : 60L * 60L * 24L * 1000L; // one day

                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built here from the file, title, description
                // and type arrays, with the stored shuffle and repeat modes and this class name as
                // owner.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476137/playlist_906522_714185_476137";

                Playlist.PlaylistExpander resourceExpander;
                resourceExpander = expander
                        .withResources(this, R.array.Audio476137_track_files,
                                R.array.Audio476137_track_titles,
                                R.array.Audio476137_track_descriptions,
                                R.array.Audio476137_track_types);
                resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();

                // build produces the list synchronously, so refreshList can show it at once and
                // may start autoplay if the service is already bound.
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // While a load is already running, only the flags are recomputed, and only on a first
            // creation; the PLAYLIST_LOADED broadcast supplies the list later.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.fromResources(
                        this,
                        R.array.Audio476137_track_types,
                        R.array.Audio476137_track_files);
            }
            // An expansion still in progress restarts the spinner, or marks it pending if the menu
            // is not built yet.
            if (Audio476137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The layout may lack the ad container; whatever findViewById returns is passed on
        // unchecked.
        AdManager.loadInto(this, contentAdLayout);

        WindowManager windowManager;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;
        display = windowManager.getDefaultDisplay();
        // getRotation gives one of the Surface rotation constants.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the accent from the toolbar theme.
        applyThemeColors(-1);

    } // onCreate()


    //....................................................................................................................................................................

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs used for track info. showDialog creates each once,
        // onPrepareDialog fills it before every showing, and removeDialog discards it so the next
        // showDialog builds it again.
        Dialog dialog;
        dialog = null;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:

                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels that fetch,
                // clears gettingTrackInfo and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case TRACK_INFO_DIALOG:

                // The view is kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    } // onCreateDialog()


    //....................................................................................................................................................................

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem;

        // With the share action on, the item is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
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

        // refreshMenuItem is captured here, so a refresh requested before the menu existed,
        // recorded in progressWhenReady, starts its spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            // Without a refresh action the field is cleared, so startRefreshAnimation only records
            // a pending start.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result;
        result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;

    } // onCreateOptionsMenu()


    //....................................................................................................................................................................

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad step, the content ad is loaded into the same container
        // that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }


    //....................................................................................................................................................................

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and cleared, together with the pending item, when the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Only the reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    } // onDestroy()


    //....................................................................................................................................................................

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        handled = false;

        Playlist.ShuffleMode shuffleMode;

        int itemId;
        itemId = item.getItemId();
        switch (itemId) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and current track, then rebuilds the playlist
            // through the manager, which also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle choices pass no toast text and leave handled false, so the superclass
            // also receives these items.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Each repeat choice needs a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share prefers the service's current track: its title when it is not the no-track
            // text, followed by a space and the URI of a remote item. Without a service track the
            // local current item is used, and the app label is the last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title;
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else {
                    // A current index of -1 means nothing is selected, so no item text is built.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getLabel(this, themeColor));
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;

    } // onOptionsItemSelected()


    //....................................................................................................................................................................

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    //....................................................................................................................................................................

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, station, description) has a heading, a divider line
        // and a text view. An empty or null value hides all three, and a value shows them with the
        // text set.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A missing title shows a fixed no-title string, so the title line is never
                    // empty.
                    text = trackInfoTitle;
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);

                    textView.setText(text);
                }

                View artistHeading;

                View artistLine;

                TextView artistTextView;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View albumHeading;
                View albumLine;
                TextView albumTextView;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View yearHeading;
                View yearLine;
                TextView yearTextView;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastTextView;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionTextView;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        // The description section also restores the saved scroll offset, so a
                        // recreated dialog opens where the user left it.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the content is tall enough for the offset to apply.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else
            if (id == TRACK_INFO_PROGRESS_DIALOG) {
                // For the progress dialog, preparing it is what starts the fetch for
                // gettingTrackInfo; each result path closes it and opens the info dialog or shows
                // a toast.
                final AudioItem current;
                current = gettingTrackInfo;
                if (current != null) {
                    // Live streams ask HtmlFetchTask for station details. Other tracks read
                    // embedded metadata from the asset or the remote file.
                    if (current.source.isLive()) {
                        // A live stream whose URI equals lastHtml skips the fetch and opens the
                        // dialog with no station details.
                        if (isDifferentFromLastHtml(current.uri)) {
                            gettingTrackInfo = current;
                            // Both outcomes reach showTrackInfo; an error shows the dialog with
                            // the empty station info instead of failing.
                            final HtmlFetchTask.ResponseCallback onFinished = new HtmlFetchTask.ResponseCallback() {
                                @Override
                                public void onResponseReady(ShoutcastInfo result) {
                                    showTrackInfo(current, result);
                                }

                                @Override
                                public void onResponseError(int errorCode) {
                                    showTrackInfo(current, ShoutcastInfo.empty());
                                }
                            };
                            HtmlFetchTask shoutcastInfoTask;
                            shoutcastInfoTask = new HtmlFetchTask(onFinished);
                            // Stored so that cancelling the progress dialog can stop it.
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{current.uri});
                        } else {
                            showTrackInfo(current, ShoutcastInfo.empty());
                        }
                    } else {
                        // The metadata path serves both packaged assets and remote files, with one
                        // callback for both.
                        gettingTrackInfo = current;

                        final MediaMetadataTaskCallback onMetadataFinished = new MediaMetadataTaskCallback() {
                            @Override
                            public void onIOException(IOException e) {
                                // A read failure is reported as no metadata at all, so the dialog
                                // still opens with the item's own title and description.
                                onMetadataReceived(null, null, null, null, null);
                            }

                            @Override
                            public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
                                // Task and pending item are cleared before any dialog work, so a
                                // later cancel of the progress dialog finds nothing to stop.
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                // Dialog and field updates are posted to handler, which runs them
                                // on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                            trackInfoTitle = current.title;
                                            // If any of artist, album or year came back, all three
                                            // are taken as given, nulls included; if none did, all
                                            // three become empty strings, which onPrepareDialog
                                            // hides.
                                            if (artist != null || album != null || year != null) {
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                            } else {
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            // Tracks that are not live have no station section, so
                                            // it is blanked.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = current.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Local items are read from the app's assets. When the playlist has a
                        // folder it is prefixed; for example folder sounds and file a.mp3 open
                        // sounds/a.mp3.
                        if (current.isLocal()) {
                            AssetMetadataTask assetTask;
                            assetTask = new AssetMetadataTask(onMetadataFinished);
                            trackInfoTask = assetTask;

                            try {
                                String fileName;
                                fileName = current.uri;

                                String assetFolder;
                                assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder))
                                    fileName = assetFolder + "/" + fileName;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which the catch below turns into a toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // On failure the task and pending item are cleared and the
                                // progress dialog is closed with an error toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                            Toast.makeText(
                                                    Audio476137.this,
                                                    R.string.error_unable_to_fetch_track_description,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks hand their URI to a background metadata reader.
                            RemoteMetadataTask remoteTask;
                            remoteTask = new RemoteMetadataTask(onMetadataFinished);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    // With no track to describe, the progress dialog closes with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                Toast.makeText(Audio476137.this, R.string.error_no_track_to_fetch_description, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
    } // onPrepareDialog()


    //....................................................................................................................................................................

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each showing, checks the submenu entry that matches the stored shuffle mode and
        // the one that matches the stored repeat mode.
        Playlist.ShuffleMode mode;

        MenuItem shuffleMenuItem;
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            MenuItem shuffleOptionItem;
            SubMenu subMenu;
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                shuffleOptionItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem;
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            MenuItem repeatModeItem;
            SubMenu subMenu;
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                int resId;
                // Starts at OFF so an unmatched mode still checks a valid entry.
                resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }

                repeatModeItem = subMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    //....................................................................................................................................................................
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // requestCode is the menu kind stored in setAsWithPermission, and pendingTrackIndex here
        // carries the list position. Example: code 3 with position 5 sets item 5 as the alarm
        // sound.
        switch (requestCode) {
            // A granted first result sets the sound for the stored row; a denial or an empty
            // result sets nothing. In every case the pending pair is cleared after the switch.
            case 1 /*RINGTONE*/: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2 /*NOTIFICATION*/: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3 /*ALARM*/: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            // Codes other than the three menu kinds go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    } // onRequestPermissionsResult()


    //....................................................................................................................................................................

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped, an expandable list follows the manager's last status: EXPANDED
        // runs the expand step again, SAVED reloads the saved file with a one-day age limit, and
        // any other status leaves the list as it is.
        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus;
            playlistStatus = Audio476137_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMillis;
                    maxAgeMillis = 86400000L /*one day*/;
                    loadPlaylist(maxAgeMillis);
                }
            }
        }
    }


    //....................................................................................................................................................................

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    //....................................................................................................................................................................

    @Override
    protected void onResume() {
        super.onResume();
    }


    //....................................................................................................................................................................

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lasts until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    //....................................................................................................................................................................

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // gettingTrackInfo is written only when non-null; onCreate's getParcelable then returns
        // null for a missing key.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastHtml);

        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a recreated dialog can reopen at
        // the same place.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view;
                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();

                    savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }

        // Dialog texts are saved even when no dialog is showing, and onCreate restores them
        // unchanged.
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY,trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY,trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }


    //....................................................................................................................................................................

    @Override
    protected void onStart() {
        super.onStart();

        // Read fresh on every start, so a changed preference applies the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start. serviceBinding is set before the call because
        // onServiceConnected arrives later, on the main thread.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent;
            startIntent =
                    new Intent(
                            "com.ixtavio.pro.pubgringtonesfree.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioServiceConnection receives it.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection points it at the cache files and
        // starts a sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the previous onStop cleared it, so two
        // starts without a stop do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter;
            audioIntentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioIntentFilter;
            audioIntentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, audioIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter;
            playlistManagerIntentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // If audioService is still null this shows the idle controls; onServiceConnected updates
        // them again once the service is bound.
        updatePlaybackUi();
    } // onStart()


    //....................................................................................................................................................................

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // -1 means no background color was found, so the controls keep their current background.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout layout;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(musicControlsColor);
        }
        // The toolbar's primary color becomes the accent for the controls and icons.
        applyThemeColors(primaryColor);
    }


    //....................................................................................................................................................................

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistIsExpandable && !Audio476137_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync is cancelled before the cache service is unbound below, since the task reads
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled, which lets onStart register fresh ones.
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

        // Cached views are dropped so the next start and the next broadcast look them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending start recorded in progressWhenReady.
        stopRefreshAnimation();
    }


    //....................................................................................................................................................................

    @Override
    protected void onUserLeaveHint() {
    }


    //....................................................................................................................................................................
    //                                             Private Virtual & Abstract Methods
    //....................................................................................................................................................................

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    //....................................................................................................................................................................
    //                                           Implement PlaylistAdapter.ItemClickListener
    //....................................................................................................................................................................

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    //....................................................................................................................................................................
    //                                         Implement PlaylistAdapter.ContextMenuListener
    //....................................................................................................................................................................

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, which
        // onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when getItem returned an item; otherwise the
                    // header falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is left out on devices reporting no phone radio.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    //....................................................................................................................................................................
    //                                               Protected Abstract Methods
    //....................................................................................................................................................................

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //....................................................................................................................................................................

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476137_activity_title);
    }

    //....................................................................................................................................................................

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    //....................................................................................................................................................................
    //                                               Protected Virtual Methods
    //....................................................................................................................................................................

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    //....................................................................................................................................................................

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    //....................................................................................................................................................................

    @Override
    protected boolean isParentReachable() {
        // The string names the style that ParentChecker checks for.
        return parentResolver.isReachable(this, "material");
    } // isParentReachable


    //....................................................................................................................................................................

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames;
        // The parent candidates come from a string array resource.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }


    //....................................................................................................................................................................
    //                                                  Private Methods
    //....................................................................................................................................................................

    private static String getAnalyticsEventName() {
        // Builds audio_event from the lower-cased type name.
        return "Audio".toLowerCase() + "_event";
    }


    //....................................................................................................................................................................

    private void applyThemeColors(int accentColor2) {
        // -1 asks for the toolbar theme's color. A theme id of 0 means no toolbar theme, and then
        // the accent keeps its earlier value.
        if (accentColor2 == -1) {
            int toolbarStyle;
            toolbarStyle = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accentColor2 = ThemeUtils.readColor(ThemeUtils.themeFor(this, toolbarStyle));
                accentColor = accentColor2;
            }
        } else {
            accentColor = accentColor2;
        }

        // The shuffle and repeat icons use a color that contrasts with the accent under the
        // toolbar theme, or the accent itself when there is no theme.
        iconColor = accentColor;
        int styleResourceId;
        styleResourceId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (styleResourceId != 0) {
            iconColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, styleResourceId), accentColor);
        }

        // Each view is looked up and tinted only if it exists in the current layout.
        ImageView imageView;
        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }


    //....................................................................................................................................................................

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win, and OFF is the stored default, so the playlist and service fallbacks
        // below run only when getPrefs gives null. valueOf throws on a stored name that is not a
        // RepeatMode constant.
        Playlist.RepeatMode repeatMode;
        repeatMode = null;
        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            String modeStr;
            modeStr =
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }


    //....................................................................................................................................................................

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences with SEQUENTIAL as default, then the playlist,
        // then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode;
        mode = null;
        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            String playlistModeStr;
            playlistModeStr =
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }


    //....................................................................................................................................................................

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON, with maxAgeMillis as the age limit. The
        // reply arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
        // PlaylistManagerReceiver.
        Intent intent;
        intent =
                new Intent(
                        "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio476137_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476137_playlist.json");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    //....................................................................................................................................................................

    private void playTrack(int position) {
        // Selects the row in the local list first, then, if the service is present, hands it the
        // list and sends PLAY with the row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem;
        // The adapter's item acts as a guard; a row the adapter does not have stops here, after
        // the selection above has already moved.
        audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Autoplay is turned off so the service plays only the requested track start.
                audioService.setAutoPlay(false);

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
                startService(playIntent);
                // trackTitleView is cleared so that updatePlaybackUi replaces the title with the
                // service's track title.
                trackTitleView = null;

                // If the binding was lost, the same play intent is used to bind again; otherwise
                // the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    //....................................................................................................................................................................

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list and the service's list both take the mode. Shuffling happens once per
        // list, so when isSameAs reports the two as the same only the local call shuffles; for
        // example, turning shuffle on while the service holds this list shuffles it once, not
        // twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSameAs(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // The icon is updated before the mode is stored, so it changes even if preferences are
        // missing.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                // commit writes the choice before returning, and getShuffleMode reads it back from
                // the same file.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; icon taps pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    //....................................................................................................................................................................

    private void setRingtone(int position, int ringtoneType) {
        // External storage must be mounted. Live streams are refused, and so is a ringtone on a
        // device without telephony, while notification and alarm sounds still go ahead.
        // SetRingtoneService does the work with the item, the playlist folder and the
        // RingtoneManager type.
        String status;
        status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                // An index outside the list gives null and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String text;
                        text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony;
                        hasTelephony = hasTelephony();
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent;
                            intent =
                                    new Intent(
                                            this,
                                            SetRingtoneService.class);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String text;
                    text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                String text;
                text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text;
            text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }


    //....................................................................................................................................................................

    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        // The pending pair is stored first so that onActivityResult can continue after the system
        // settings screen.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                                // 50 is the code onActivityResult checks for.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            // Cancel or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    } // requestWriteSettingsPermission


    //....................................................................................................................................................................

    private void savePlaylist() {
        // The playlist goes to the manager through its static holder, which is set before SAVE
        // starts so the service finds it.
        Intent intent;
        intent =
                new Intent(
                        "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio476137_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476137_playlist.json");

        Audio476137_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    //....................................................................................................................................................................

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, for refreshList to scroll back
        // to, along with the player state and current track.
        if (layoutManager != null) {
            int firstVisibleItem;
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences preferences;
            // getPreferences is this activity's own file, separate from the one getPrefs opens for
            // the modes.
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                android.content.SharedPreferences.Editor editor;
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    //....................................................................................................................................................................

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", MODE_PRIVATE);
        return prefs;

    } // getPrefs()


    //....................................................................................................................................................................

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        int resourceId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name;
        name = getString(resourceId);
        return name;
    }


    //....................................................................................................................................................................

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds the title with album, artist and year in brackets, then a remote URI. Example:
        // title Intro, artist Band, no album or year, local item gives Intro (Band); with album
        // Live too it gives Intro (Live, Band).
        String nowPlayingText;
        nowPlayingText = "";

        if (audioItem != null) {
            String title;
            title = audioItem.title;
            String album;
            album = audioItem.album;
            boolean hasAlbum;
            hasAlbum = false;
            String artist;
            artist = audioItem.artist;
            boolean hasArtist;
            hasArtist = false;
            String year;
            year = audioItem.year;
            boolean hasYear;
            hasYear = false;

            if (title != null && title.length() > 0) {
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one detail exists, so a bare title stays
                // as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else
                            if (hasYear) {
                                title += year;
                            }

                    title += ")";
                }

                // Remote items get their URI after a space, so the shared text can be opened.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, including when the inner text
        // is empty.
        return getString(R.string.listening_to, nowPlayingText);

    } // getNowPlayingText()


    //....................................................................................................................................................................

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so the answer is true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    //....................................................................................................................................................................

    private boolean hasTelephony() {
        boolean result;

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }


    //....................................................................................................................................................................

    private boolean isCachedFile(String path) {
        // The cache service maps the stored path to a file location. A null or empty path, or no
        // bound service, gives false without touching the disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }


    //....................................................................................................................................................................

    private boolean isDifferentFromLastHtml(String html) {
        boolean result;
        // null gives false, so a stream without a URI is never fetched.
        result = html != null && !html.equals(lastHtml);
        return result;
    }


    //....................................................................................................................................................................

    private boolean isPlayingThisPlaylist() {
        boolean same;
        // matches decides whether the service's list is this screen's list; the result gates every
        // broadcast in AudioServiceReceiver and the play and pause buttons.
        same = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

        return same;
    } // isPlayingThisPlaylist()


    //....................................................................................................................................................................

    private void expandPlaylist() {
        Intent intent;
        intent =
                new Intent(
                        "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio476137_PlaylistManager.class);

        // An expander with the current modes and this class as owner is built without the resource
        // arrays and put in the manager's holder; the array ids go in the intent instead.
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio476137/playlist_906522_714185_476137";
        expander.mode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        Audio476137_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476137_track_files);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476137_track_titles);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476137_track_descriptions);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476137_track_types);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476137_playlist.json");
        // Saving after the expand is why PLAYLIST_EXPANDED does not call savePlaylist.
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the
        // spinner started here.
        startService(intent);
        startRefreshAnimation();
    } // expandPlaylist()


    //....................................................................................................................................................................

    private void refreshList() {
        if (recyclerView == null)
            return;

        int savedIndex;

        RecyclerView.Adapter oldAdapter;
        oldAdapter = recyclerView.getAdapter();
        // The adapter is created once and afterwards only given the new list.
        if (oldAdapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476137));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row that savePlaybackState stored, or to the top.
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }

        if (playlist != null && audioService != null) {
            // A requested track is played only if the service is stopped, or is paused on
            // another list. The request is then cleared either way.
            if (autoPlayTrack >= 0) {
                // useService tells whether the service already holds this list; a paused service
                // on this list is not taken over.
                boolean useService;
                useService = playlist.matches(audioService.getPlaylist());

                if (!audioService.isActive() || (audioService.isPaused() && !useService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // On a fresh launch with no requested row, the first track plays under the same
                // condition as a requested one.
                if (autoPlayPending) {
                    boolean useService;
                    useService = playlist.matches(audioService.getPlaylist());
                    if (!audioService.isActive() || (audioService.isPaused() && !useService)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }

            // Reached only after an autoplay decision, so autoplay is tried at most once.
            autoPlayPending = false;
        }
    } // refreshList()


    //....................................................................................................................................................................

    private void setCurrentTimeText(String newText) {
        // Looked up lazily because the label lives in the inflated controls and the field is
        // cached after the first find.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }


    //....................................................................................................................................................................

    private void setTotalTimeText(String newText) {
        // Same lazy lookup as the current time label.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(newText);
    }


    //....................................................................................................................................................................

    private void setTrackTitle(String title) {
        // statusText is set even when no title view exists, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle


    //....................................................................................................................................................................

    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; cancel goes
        // to the separate listener.
        new AlertDialog
                .Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // showConfirmDialog() (text, listener, cancelListener)


    //....................................................................................................................................................................

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service, the local list and the repeat icon take the mode, and then it is stored
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The icon is updated even without a playlist or service.
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    //....................................................................................................................................................................

    private void setAsWithPermission(final int ringtoneType, final int position) {
        String permissionName;
        // pendingRequestCode holds the menu kind (1 ringtone, 2 notification, 3 alarm).
        // pendingTrackIndex holds the list position. Both are -1 when nothing
        // is pending.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        // Setting a sound also needs storage write access. If it is missing, the request goes to
        // the system and finishes in onRequestPermissionsResult, which reads the pending pair set
        // above.
        permissionName = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionName) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first, and the request code is read from
            // pendingRequestCode at the moment of the tap.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String text;
                text = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions;
                                        permissions = new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        ActivityCompat.requestPermissions(Audio476137.this, permissions, pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                String[] permissions;
                permissions = new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // The menu kind doubles as the permission request code. onRequestPermissionsResult
                // maps 1, 2 and 3 back to a RingtoneManager type and reads the position from
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(Audio476137.this, permissions, ringtoneType);
            }
            // The pending pair stays set so the permission callback can use it.
            return;
        }

        // Access already granted: the sound is set at once and the pending pair cleared.
        switch (ringtoneType) {
            case 1 /*RINGTONE*/:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 /*NOTIFICATION*/:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 /*ALARM*/:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // setAsWithPermission()


    //....................................................................................................................................................................

    private void showToast(String text) {

        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audio476137.this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    } // showToast()


    //....................................................................................................................................................................

    private void fillTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
        String shoutcastText;

        // The empty station info is compared by identity; any other info adds the station name
        // under the title after a blank line and builds a status block of online state, current
        // and total listeners, peak, maximum and bitrate, one per line.
        if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
            String newLine;
            newLine = System.getProperty("line.separator");

            if (scInfo.getStationName().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + scInfo.getStationName();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero online value reads as online, zero as offline.
            shoutcastText = getString(scInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(scInfo.currentListeners), Integer.valueOf(scInfo.totalListeners));
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(scInfo.peakListeners));
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(scInfo.maxListeners));
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(scInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so those sections stay hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    //....................................................................................................................................................................

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        // The task and pending item are cleared before posting, so a later cancel of the progress
        // dialog finds nothing to stop.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            // The dialog swap runs on the main thread through handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    fillTrackInfo(item, scInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }


    //....................................................................................................................................................................

    // hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList;
            serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // When the service already holds this screen's playlist nothing is remapped. A
                // service list that does not match the new one returns early, leaving the
                // service's list as it was.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    int index;
                    index = serviceList.getCurrentIndex();
                    // The service's index is kept if it points at the same item in the new list;
                    // otherwise the item is found by equality, then by URI. Example: service at
                    // index 4, the track now at index 2 in the new list, indexOf gives 2.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem;
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 after both searches leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, which savePlaybackState later stores.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no list at all, which then takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    //....................................................................................................................................................................

    private void updateModeIndicators() {
        // Both icons follow the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    //....................................................................................................................................................................

    private void startRefreshAnimation() {
        boolean startPending;
        startPending = true;

        // expandActionView on the refresh item shows its action view as the spinner; without the
        // item the start is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // the menu item is not created yet; start once it is
            progressWhenReady = startPending;
        }
    } // startRefreshAnimation()


    //....................................................................................................................................................................

    private void stopRefreshAnimation() {
        // Always clears the pending start, even when the item is null.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    //....................................................................................................................................................................

    private void stopBlinking() {
        // Stopping makes the label visible whichever phase the blink was in.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    //....................................................................................................................................................................

    private void updatePlayPauseButtons(boolean fromState) {
        // Pause is shown only when the caller says playing and the service holds this playlist;
        // every other case shows play. Example: playing another list gives paused true, so play is
        // visible.
        boolean paused;
        paused = !fromState || !isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    } // updatePlayPauseButtons()


    //....................................................................................................................................................................

    private void updatePlaybackUi() {
        // The seek bar is always looked up again, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this list the bar is enabled and filled; any other case
            // falls to the idle branch.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is shown only when no title view is cached, no status
                    // exists, or the status reads no-track, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The total label uses the same -1 rule as the position.
                    position = audioService.getDuration();
                    if (position != -1)
                        setTotalTimeText(TimeFormatter.format(position));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // list plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));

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
            } else {
                // Idle state: disabled bar, zeroed times, no-track title, play button shown,
                // blinker stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // updatePlaybackUi()


    //....................................................................................................................................................................

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK tint with the accent color, ONE_TRACK with the single-track
        // icon; OFF returns early with the plain icon in iconColor.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId;
            colorId = 0;

            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIndicator()


    //....................................................................................................................................................................

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the existing icon with the accent color; any other mode resets the icon
        // and tints it with iconColor.
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorId;
            colorId = 0;

            switch (shuffleMode) {
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIndicator()


    //....................................................................................................................................................................
    //....................................................................................................................................................................
    //                                                       Private Fields
    //....................................................................................................................................................................

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate.
     */
    private static final String TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Key for lastHtml in the saved state.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    //....................................................................................................................................................................

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    // A null reference from the binder skips the blinker, list and autoplay steps
                    // below; only the UI refresh and indicators run.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    // A paused service on this list restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker !=null)
                        {
                            blinker.start();
                        }
                    }

                    if (playlist != null && audioService != null)
                    {

                        Playlist serviceList;
                        serviceList = audioService.getPlaylist();

                        // An empty service takes this list without autoplay. A service holding an
                        // equal list is adopted instead, so both sides share one object and the
                        // adapter shows the service's current track.
                        if (serviceList == null || serviceList.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        else
                        {
                            if (playlist.matches(serviceList))
                            {
                                playlist = serviceList;
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter;
                                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        }

                        // A requested track wins over the fresh-launch first track. Each is played
                        // once and its flag cleared. As in refreshList, it plays only when the
                        // service is stopped, or paused on another playlist.
                        boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                        // Runs after the lists are settled so playTrack gives the service the
                        // final list.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else
                        if (autoPlayPending)
                        {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                    // Indicators are refreshed last, once the service is known, even if no
                    // playlist exists yet.
                    updateModeIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    //....................................................................................................................................................................

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is assumed to hold an AudioCacheService, and the calls below use
                    // it without a null check.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheServiceBound = true;

                    // Points the cache service at its shared file, merges this screen's own cache
                    // file into it, then runs a sync so the rows show the merged states.
                    audioCacheService.setCurrentFileName("audio_cache.dat");
                    audioCacheService.loadAndMerge("Audio476137_cache.dat");
                    startCacheSync();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // pendingCacheSetup is cleared along with the bound flag.
                    cacheServiceBound = false;
                    pendingCacheSetup = null;
                }
            };

} // Audio476137
