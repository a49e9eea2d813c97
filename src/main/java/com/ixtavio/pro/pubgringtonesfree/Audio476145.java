/*
 * Shows a list of audio tracks and controls a separately bound player service and a cache service,
 * updating the screen from their local broadcasts. The playlist comes from one of two places: it
 * is built at once from resource arrays, or it is loaded, expanded and saved by a playlist manager
 * service whose results arrive as broadcasts. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so service-driven UI updates happen only
 * between those calls. The playlist field is the shared state that ties the parts together: it is
 * handed to the player on play, reconciled with the player's own list by syncServicePlaylist, and
 * walked in the background by CacheSyncTask to keep per-track cache states in step. Context menu
 * actions decode a group id as the action and an item id as the track position.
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
import android.media.AudioManager;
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
 * Activity that represents a list of audio tracks and provides UI elements for
 * controlling an audio player bound to an AudioService.
 */
public class Audio476145 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent named
    * "material" can be reached.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

   private static boolean enabled = true;


   /** Color to use for active things on toolbar/minicontroller. */
   private int activeColor = 0xDFFFFFFF;
   /** Color to use for inactive things on toolbar/minicontroller. */
   private int inactiveColor = 0xDFFFFFFF;
   /** Color to use for toolbar. */
   private int toolbarColor;

   /** Parent classes from manifest, in order. */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /** Whether or not we can allow setting as phone ringtone. */
   private boolean ringtoneMenuEnabled = true;
   /** Whether or not we can allow setting as phone notification. */
   private boolean notificationMenuEnabled = true;
   /** Whether or not we can allow setting as phone alarm. */
   private boolean alarmMenuEnabled = true;
   /** Whether or not we can allow sharing through ACTION_SEND. */
   private boolean shareMenuEnabled = true;
   /**
    * Whether or not we should show ACTION_SEND as a toolbar action.
    */
   private boolean shareActionVisible = true;

   /** Service that plays the audio. */
   private AudioService audioService;
   /** Listener for broadcasts from audio service. */
   private AudioServiceReceiver audioServiceReceiver;
   /** Listener for broadcasts from SetRingtone service. */
   private SetRingtoneReceiver setRingtoneReceiver;
   /** Listener for broadcasts from playlist manager service. */
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Obtained in onCreate before any receiver is registered. All three receivers are registered on
    * it in onStart and removed in onStop, so service broadcasts only reach this screen while it is
    * started.
    */
   private LocalBroadcastManager localBroadcastManager;
   /** Whether or not AudioService is bound. */
   private boolean serviceBound;
   /** Whether or not _any_ BindService has been issued. */
   private boolean serviceBindRequested;
   /** Supports downloading to cache. */
   private AudioCacheService cacheService;
   /** Whether or not AudioCacheService is bound. */
   private boolean cacheBound;
   /** Ringtone type waiting for a permission. */
   private int pendingPermissionType = -1;
   /** Track index waiting for a permission. */
   private int pendingPermissionIndex = -1;

   /**
    * Found and given its layout manager in onCreate; most handlers dereference it without a null
    * check, so onCreate must run first.
    */
   protected RecyclerView trackList;
   /**
    * Used to restore and save the scroll position; savePlaylistPosition does nothing while this is
    * null.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Null until a static list is built in onCreate or the playlist manager reports a loaded or
    * expanded list; nearly every handler checks for null first.
    */
   private Playlist playlist;
   /**
    * Overwritten in onStart from PodcastPreferences; the initial STREAM value holds only until the
    * first start.
    */
   private PlayerType playbackMode = PlayerType.STREAM;

   /**
    * Cleared when the cache service disconnects.
    */
   private CacheHelper cacheHelper;

   /**
    * Set only in onCreateOptionsMenu while needRefreshAction is true. While it is null,
    * startRefreshAnimation cannot expand it and records the request in progressPendingStart.
    */
   private MenuItem refreshMenuItem;

   /** Task that syncs cache states with the playlist. */
   private CacheSyncTask cacheSyncTask;
   /**
    * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
    * action. It is saved in the instance state so a recreated screen keeps the same menu.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a refresh animation that was requested before the menu existed; onCreateOptionsMenu
    * replays it, and it is saved across recreation.
    */
   private boolean progressPendingStart;
   /**
    * Result of Playlist.fromResources: true means the track list must be loaded or expanded by the
    * playlist manager rather than built directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that did not come from the notification. The first point where both the
    * playlist and the service are present may then start track 0, and the flag is cleared so this
    * happens once.
    */
   private boolean startupRefreshPending;

   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingConfig;

   /** Connection to the audio player service. */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder must be a ServiceBinder; the service is read through its reference, which
         // may yield null, hence the null checks below.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         // Runs before the playlist reconciliation so the controls reflect whatever the service is
         // already doing.
         updatePlayerUi();
         if (audioService != null && isPlayingPlaylist()
               && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
         }
         // Three cases: the service holds a non-empty list matching ours, so we adopt the
         // service's object and share its current index and state; it holds a non-matching
         // non-empty list, which is left alone; or it holds none or an empty one, so ours is
         // handed over without autoplay.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  // Replacing the field with the service's object keeps later index changes
                  // visible on both sides.
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }
            // Autoplay may take over only when the service is idle, or paused on a different list.
            // For example, paused on another screen's list gives true, while playing anything
            // gives false. After the empty-list branch above the service holds our list, so a
            // paused service yields false there.
            boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An index requested by the launch intent wins over startup autoplay; both flags are
            // cleared even when playback is not started, so neither fires again from
            // refreshPlaylistView.
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               startupRefreshPending = false;
            }
            else if (startupRefreshPending) {
               if (canAutoPlay) {
                  playTrackAt(0);
               }
               startupRefreshPending = false;
            }
         }
         // Reads the saved shuffle and repeat modes again, now that the service can supply
         // fallbacks.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
         // sets it to null.
         serviceBound = false;
      }
   };

   /** Connection to the audio cache service. */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // Same ServiceBinder convention as the player connection.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         // The file name is set before loadAndMerge, which merges the state saved for this screen
         // into the service.
         cacheService.setCurrentFileName("audio_cache.dat");
         cacheService.loadAndMerge("Audio476145_cache.dat");
         // Starts a sync so that rows show download and playback states as soon as the cache
         // service is available.
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Cleared together with the bound flag, so the next onStart binds again.
         cacheHelper = null;
      }
   };

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
    * list), together with the player state name and current index. The preferences are private to
    * this activity; refreshPlaylistView reads only listIndex back.
    */
   private void savePlaylistPosition() {
      if (layoutManager != null) {
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", pos);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise records the request
    * for onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      boolean setExpandFlag = true;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         setExpandFlag = false;
      }
      progressPendingStart = setExpandFlag;
   }

   /**
    * Also clears any recorded request, so a later menu creation will not restart the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPendingStart = false;
   }

   /**
    * Asks the playlist manager to build the list from resource arrays. The outcome arrives as a
    * PLAYLIST_EXPANDED or ERROR broadcast. It is used on refresh, on PLAYLIST_NOT_LOADED and from
    * onRestart.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio476145_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistKey = "Audio476145/playlist_906522_714185_476145";
      expander.mode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.owner = getClass().getName();

      // The expander's playlist is put in the manager's static slot before startService, because
      // the manager takes the playlist to expand from there rather than from the intent.
      Audio476145_PlaylistManager.setCurrentPlaylist(expander.build());
      // Four parallel string-array resource ids are passed so the manager can read files, titles,
      // descriptions and types entry by entry.
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio476145_track_files);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio476145_track_titles);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio476145_track_descriptions);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio476145_track_types);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476145_playlist.json");
      // The manager writes the expanded list to the named file, which later loadPlaylist calls can
      // reuse.
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Stopped by PLAYLIST_EXPANDED, by ERROR_EXPANDING or by onStop.
      startRefreshAnimation();
   }

   /** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
   private void loadPlaylist(long maxAgeMillis) {
      // A zero age, as used while track info is pending, accepts no saved age, so the list is
      // rebuilt by expansion; the one-day value reuses a file written within the last day. The
      // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
      // expansion.
      Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.action.LOAD", null,
            this, Audio476145_PlaylistManager.class);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476145_playlist.json");
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Called after the playlist changes. It creates the adapter on first use, passing this activity
    * as context, item click listener and context menu listener; later calls only swap the
    * playlist. It then restores the saved scroll row and handles a pending autoplay once.
    */
   private void refreshPlaylistView()
   {
      if (trackList == null) {
         return;
      }

      if (trackList.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(
               this, this, this, playlist, R.layout.audio_list_row_audio476145);
         trackList.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // The row saved by savePlaylistPosition; 0 when nothing has been saved yet.
         int pos = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }

      // Autoplay needs both the playlist and a connected service; when either is missing the flags
      // stay set so onServiceConnected can act on them instead.
      if (playlist != null && audioService != null) {
         // Autoplay from intent.
         if (autoPlayTrack >= 0) {
            boolean matching = playlist.matches(audioService.getPlaylist());
            // Same rule as in onServiceConnected: start only when the service is idle, or paused
            // on a list that does not match ours.
            if (!audioService.isActive() || (audioService.isPaused() && !matching)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         // Startup autoplay from first process launch only.
         else if (startupRefreshPending) {
            boolean matching = playlist.matches(audioService.getPlaylist());
            if (!audioService.isActive() || (audioService.isPaused() && !matching)) {
               playTrackAt(0);
            }
         }
         else {
            // Nothing is pending, so the flags are left as they are.
            return;
         }
         // Reached after either autoplay branch, whether or not playback started.
         startupRefreshPending = false;
      }
   }

   /**
    * Saves the playlist as configured in this instance to
    * a file for later use.
    */
   private void savePlaylistToFile() {
      // Uses the same static handoff as expansion: the manager saves the playlist placed in its
      // slot, under the file name given in the intent.
      Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.action.SAVE", null, this,
            Audio476145_PlaylistManager.class);
      intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
            "Audio476145_playlist.json");

      Audio476145_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * From API 23 (M) onward, changing system settings such as the ringtone needs a grant the user
    * gives in a settings screen; older versions need none.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /** Value for the onPrepareDialog dialog ID map when showing track info. */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   /** Value for the onPrepareDialog dialog ID map when getting track info. */
   private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

   /** Maximum age of a saved playlist: one day. */
   private static final long ONE_DAY_MILLIS = 86400000L;

   /**
    * Created lazily by showToast and reused afterwards.
    */
   private Toast toast = null;

   /**
    * True while the track info dialog is meant to be shown. It is saved in the instance state, and
    * when set at creation the playlist is reloaded with a zero maximum age.
    */
   boolean showingTrackInfo;
   /**
    * Flipped on each blink tick; starting false means the first tick hides the time.
    */
   private boolean blinkState = false;

   /** Handler to post UI work. */
   private final Handler handler = new Handler();

   /**
    * Recorded in onCreate from the default display; -1 until then.
    */
   private int displayRotation = - 1;

   /**
    * Index to play, taken from the launch intent's "AutoPlayTrack" extra on fresh creation only;
    * -1 means none. It is cleared once handled.
    */
   private int autoPlayTrack = - 1;

   /**
    * Helper to update our activity's text views based on state of audio
    * service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service plays a list matching ours, so playback
         // started from another screen does not change this one.
         if (!isPlayingPlaylist()) {
            // Only want updates for our playlist.
            return;
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
            // Every state change restarts the cache sync so that rows pick up the new playing,
            // paused or stopped state.
            startCacheSync();
            String string = intent.getStringExtra(
                  "com.ixtavio.pro.pubgringtonesfree.extra.STATE");
            // The player type is not used yet.
            intent.getIntExtra(
                  "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws if the extra is missing or is not a PlayerState name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(string);
            switch (state) {
               // A new track is being prepared: show its title, show the pause button, stop
               // blinking and reset progress and time.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (null != seekBar) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // The title is blanked unless it already shows the no-track text, which is kept.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
               {
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
               }
               break;
               // Shows the play button and blinks the current time until the next state change.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Rows redraw their own play or pause marks from the new state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               // Force recyclerview to call onBindViewHolder for each item.
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra is used both as the seek bar progress and as the value formatted
            // for the time label, so it must be in the same units as the seek bar maximum set from
            // getDuration.
            if (seekBar != null) {
               int seekPos = intent.getIntExtra(
                     "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               setCurrentTimeText(TimeFormatter.format(seekPos));
            }
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText =
                  intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no-track string. With a stopped service the text is replaced
            // by an empty string unless the title already shows no-track; for example, stopping
            // with "Song" shown clears the title.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
               if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
            // Track changes are not handled here.
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
            // Display error from media player.
            String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }

   }

   /** Name of the analytics event of this activity. */
   private static String getAudioEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /** Helper to update buttons associated with AudioCacheService. */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receiver for broadcasts of the SetRingtone service.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // No action is taken on these broadcasts.
         if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /** Helper to update buttons when playlist manager is done. */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();
         if ("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Before we do anything else lookup repeat and shuffle modes and
            // playlist object itself.
            final boolean updateService = audioService != null &&
                  (audioService.getPlaylist() == null
                  || audioService.getPlaylist().matches(playlist));
            // The saved modes are read before anything else so they override whatever modes were
            // stored with the loaded list.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager leaves its result in its static slot; if it is null the broadcast
            // changes nothing.
            Playlist thisList = Audio476145_PlaylistManager.getCurrentPlaylist();
            if (thisList != null) {
               playlist = thisList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Reconciliation happens before the adapter is refreshed, so the adapter receives a
               // list whose current index already follows the service.
               syncServicePlaylist(playlist);

               // Now bring playlist adapter in line with the new playlist
               // object state.
               refreshPlaylistView();
               updateModeIndicators();

               // Quietly save the playlist to a file.
               savePlaylistToFile();

               // The service was already given the list by syncServicePlaylist when it had one;
               // this also covers the case where it held none.
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlayerUi();

               // A paused service on this list blinks the time, as it does after a fresh bind.
               if (audioService != null && isPlayingPlaylist()) {
                  if (
                     audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                     startBlinking();
                  }
               }
            }
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list was usable, so it is rebuilt from resources; that result arrives as
            // PLAYLIST_EXPANDED.
            startPlaylistExpand();
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Before we do anything else lookup repeat and shuffle modes and
            // playlist object itself.
            final boolean updateService = audioService != null &&
                  (audioService.getPlaylist() == null
                  || audioService.getPlaylist().matches(playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist thisList = Audio476145_PlaylistManager.getCurrentPlaylist();
            if (thisList != null) {
               playlist = thisList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // Now bring playlist adapter in line with the new playlist
               // object state.
               refreshPlaylistView();
               updateModeIndicators();

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Stops even when the manager returned no list, so the animation does not keep
            // running.
            stopRefreshAnimation();
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do after saving.
         }
         else if ("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra(
                  "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               // Throws for a status name that is not a PlaylistStatus value.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  // Only an expansion error has a visible effect, ending the refresh animation
                  // started by startPlaylistExpand.
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Hands a freshly loaded playlist to the service, keeping the current
    * track when the service already plays an equivalent playlist.
    */
   private void syncServicePlaylist(Playlist newList) {
      if (audioService != null && newList != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isDebugEnabled();
            // Callers assign newList to the playlist field first, so this compares the service's
            // list with the new list by object.
            if (!servicePlaylist.isSameAs(playlist)) {
               if (!servicePlaylist.matches(newList)) {
                  return;
               }
               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's own index is kept only if the new list holds the same item at that
               // position; otherwise the playing item is looked up by object and then by URI.
               if (currentIndex == -1
                     || !AudioItem.isSame(newList.getItem(currentIndex), audioService.getCurrentItem())) {
                  // Search the playing track by object and by URL.
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     currentIndex = newList.indexOf(currentTrack);
                     if (currentIndex == -1) {
                        currentIndex = newList.indexOfUri(currentTrack.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               // An index that was not found stays -1 and is not applied, leaving the new list's
               // own current index.
               if (newList.isValidIndex(currentIndex)) {
                  newList.setCurrentIndex(currentIndex);
               }
            }
            // Copied even when the service's list is the same object, so the list records what the
            // service is doing.
            newList.playerState = audioService.getPlayerState();
         }
         // Reached whenever the service exists and newList is non-null; with no service list there
         // is nothing to reconcile and the list is handed over directly.
         audioService.setPlaylist(newList);
         audioService.startPosition = 0;
      }
   }

   /**
    * {@inheritDoc}
    * Configure views based on savedInstanceState and create the playlist
    * either from resources or via PlaylistManager.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio476145_activity_title);

      // The stub is swapped for the music controls layout. With NO_ID the inflated root keeps the
      // id from its own layout file rather than taking one from the stub.
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         controls.setInflatedId(View.NO_ID);
         View inflatedContent = controls.inflate();

         if (inflatedContent == null) {
            controls.setVisibility(View.GONE);
         }
      }

      // The buttons may already have been found by updatePlayPauseButtons; both paths fill the
      // same fields.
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
      if (null != button) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (null != button) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (null != button) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (null != button) {
         button.setOnClickListener(this);
      }

      trackList = (RecyclerView) findViewById(R.id.recycler);
      // improve performance if you know that changes in content
      // do not change the layout size of the RecyclerView
      trackList.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);

      // Resolved once per instance; share text falls back to this label when no track text can be
      // built.
      if (fallbackTitle == - 1) {
         fallbackTitle = AppResources.resolveDefault(this);
      }

      // True when a track info fetch was in progress when the state was saved; together with
      // showingTrackInfo it makes onCreate reload the playlist with a zero maximum age.
      boolean gettingShoutcast = false;
      if (savedInstanceState != null) {
         showingTrackInfo =
               savedInstanceState.getBoolean(
                     "ShowingTrackInfo");
         // The key must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString(
               "LastBad7Html");
         pendingItem =
               (AudioItem) savedInstanceState.getParcelable(
                     "GettingTrackInfo");
         if (pendingItem != null) {
            gettingShoutcast = true;
         }
         trackInfoTitle =
               savedInstanceState.getString(
                     "TrackInfoTitle");
         trackInfoAlbum =
               savedInstanceState.getString(
                     "TrackInfoAlbum");
         trackInfoArtist =
               savedInstanceState.getString(
                     "TrackInfoArtist");
         trackInfoYear =
               savedInstanceState.getString(
                     "TrackInfoYear");
         trackInfoShoutcast =
               savedInstanceState.getString(
                     "TrackInfoShoutcast");
         trackInfoDescription =
               savedInstanceState.getString(
                     "TrackInfoDescription");
         trackInfoScrollY =
               savedInstanceState.getInt(
                     "TrackInfoScrollY", 0);
         statusText =
               savedInstanceState.getString(
                     "StatusText");
         // Restores the shown title text together with statusText.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Restored so that onCreateOptionsMenu can resume an animation that was running before
         // recreation.
         progressPendingStart =
               savedInstanceState.getBoolean(
                     "StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean(
               "NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean(
               "PlaylistIsExpandable");
      }

      // Grab intent items (not available from saved view).
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (null != intent) {
         // Read only on first creation, so recreating the screen, for example on rotation, does
         // not restart the requested track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
               "AutoPlayTrack",
               - 1) : -1;
         fromNotification =
               intent.getBooleanExtra("fromNotification",
                     false);
      }

      // A fresh launch that did not come from the notification is treated as a new start that may
      // autoplay track 0.
      if (savedInstanceState == null && !fromNotification) {
         // We just launched a new process.
         startupRefreshPending = true;
      }

      // While the manager is idle, the list type is decided here. A static list is built
      // synchronously from the four resource arrays; an expandable one is loaded asynchronously.
      if (!Audio476145_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.fromResources(
               this,
               R.array.Audio476145_track_types,
               R.array.Audio476145_track_files);

         // If this is a static list.
         if (!playlistExpandable) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistKey = "Audio476145/playlist_906522_714185_476145";
            Playlist.PlaylistExpander loaded = expander.withResources(this,
                  R.array.Audio476145_track_files,
                  R.array.Audio476145_track_titles,
                  R.array.Audio476145_track_descriptions,
                  R.array.Audio476145_track_types);
            loaded.mode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.owner = getClass().getName();
            playlist = loaded.build();

            // Rebuild the playlist view.
            refreshPlaylistView();
         }
         else {
            // Expandable lists show the refresh action.
            needRefreshAction = true;

            // Reload immediately while track info is pending, otherwise
            // accept a saved playlist of up to one day.
            loadPlaylist(showingTrackInfo || gettingShoutcast ? 0
                  : ONE_DAY_MILLIS);
         }
      }
      else {
         // We are currently in the middle of loading or expanding.
         if (savedInstanceState == null) {
            // The manager is busy and its result will arrive as a broadcast. On a fresh start the
            // list type is recomputed; after recreation it was already restored from the bundle.
            playlistExpandable = Playlist.fromResources(
                  this,
                  R.array.Audio476145_track_types,
                  R.array.Audio476145_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Resumes the refresh animation for an expansion that is still running.
         if (Audio476145_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Called here and again from onDelayedAdLoad once the ads library reports it is ready.
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (null != display) {
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take its colours from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected void onDestroy() {
      // The running metadata task is cancelled and the pending item dropped so no track info
      // dialog is started after the activity goes away.
      if (null != metadataTask) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Delay in milliseconds between progress updates while playing.
    */
   private static final int TICK_WAIT = 1000;

   /**
    * Copies the service position to the seek bar and time label, then reposts itself only while
    * the service is playing, so pausing ends the cycle. A position of -1 shows "0:00"; SeekBar
    * clamps the negative progress to zero.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {

         if (null != audioService) {
            if (null != seekBar) {
               int seekPos = audioService.getPosition();
               if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater,
                        TICK_WAIT);
               }
            }
         }
      }
   };

   /** Blinks the current time while paused. */
   private BlinkTimer blinkTimer = new BlinkTimer(
         new Runnable() {
            @Override
            public void run() {
               // Does nothing until the time label has been found by setCurrentTimeText.
               if (currentTimeView != null) {
                  currentTimeView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                  blinkState = !blinkState;
               }
            }
         });

   /**
    * Used when the service pauses on this list.
    */
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Makes the time visible again so a stop between ticks cannot leave it hidden; with no time
    * label found yet the timer is not stopped.
    */
   private void stopBlinking() {
      if (blinkTimer != null && null != currentTimeView) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Looks the seek bar up again if onStop cleared it.
    */
   private void resetSeekBar() {
      if (null == seekBar) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (null != seekBar) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Both modes come from preferences, with the playlist or service as fallback.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saved on every pause so that refreshPlaylistView can return to the same row.
      savePlaylistPosition();

      retainingConfig = false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type is re-read on each start.
      playbackMode = PodcastPreferences.getPlayerType(this);

      // serviceBindRequested prevents a second bind while an earlier one, for example from
      // playTrackAt, has not connected yet.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START",
               null, this, AudioService.class);
         // Player type 0 is passed, as in the play button and context menu intents.
         intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
               0);

         bindService(
               intent, playerConnection,
               Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound separately; its connection merges saved cache state and starts
      // a sync.
      if (!cacheBound) {
         bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered once per start; onStop unregisters it and sets it
      // to null so the next start registers a fresh one.
      if (audioServiceReceiver == null) {
         // Register for service broadcasts.
         IntentFilter intentFilter =
               new IntentFilter(
                     "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
         intentFilter.addAction(
               "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction(
               "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
         intentFilter.addAction(
               "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
         intentFilter.addAction(
               "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
         intentFilter.addCategory(
               Intent.CATEGORY_DEFAULT);
         audioServiceReceiver =
               new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                  intentFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
         filter.addAction(
               "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
         filter.addCategory(
               Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver =
               new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                  filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                  filter);
         }
      }

      // Before the bind completes this shows the disabled, no-track state.
      updatePlayerUi();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // The ads library is ready; populate the content ad slot.
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable list is saved when leaving the screen, unless the manager is already saving
      // or expanding.
      if (playlistExpandable && ! Audio476145_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }

      // The background sync reads activity fields, so it is cancelled before the services are
      // released.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(
               playerConnection);
         // Both flags are reset so the next onStart binds again.
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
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

      // Cleared so that setTrackTitle and updatePlayerUi look the views up again after a restart.
      trackTitleView = null;
      seekBar = null;

      // Also clears progressPendingStart.
      stopRefreshAnimation();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are checked. EXPANDED starts a new expansion; SAVED loads the saved
      // file if it is at most a day old.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio476145_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            startPlaylistExpand();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MILLIS);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle state) {
      // Only scalar UI state and the pending item are saved; the playlist is rebuilt in onCreate.
      super.onSaveInstanceState(state);

      // Do not include the playlist itself, this will be rebuilt
      // from a list of resource ids.

      if (pendingItem != null) {
         state.putParcelable(
               "GettingTrackInfo", pendingItem);
      }
      state.putString(
            "LastBad7Html", lastBadHtml);

      state.putBoolean(
            "ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is read at save time so onPrepareDialog can scroll back to it
      // after recreation.
      if (showingTrackInfo && null != trackInfoView) {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            state.putInt(
                  "TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString(
            "TrackInfoTitle", trackInfoTitle);
      state.putString(
            "TrackInfoAlbum", trackInfoAlbum);
      state.putString(
            "TrackInfoArtist", trackInfoArtist);
      state.putString(
            "TrackInfoYear", trackInfoYear);
      state.putString(
            "TrackInfoShoutcast", trackInfoShoutcast);
      state.putString(
            "TrackInfoDescription", trackInfoDescription);

      state.putBoolean(
            "StartProgressWhenActionReady",
            progressPendingStart);
      state.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
      state.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);

      state.putString(
            "StatusText", statusText);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs: these are created once per id and then filled or started by
      // onPrepareDialog each time they are shown.
      switch (id) {
         case TRACK_INFO_DIALOG_ID: {
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView =
                  LayoutInflater.from(Audio476145.this).inflate(
                        R.layout.audio_track_info,
                        null);
            return new android.support.v7.app.AlertDialog.Builder(
                  Audio476145.this).setTitle(
                  R.string.track_info_dialog_title).setView(
                  trackInfoView).setPositiveButton(
                  android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(
                           DialogInterface dialog,
                           int which) {
                        // Both closing paths clear the flag, so a recreated screen does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(
                           DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }).create();
         }
         case TRACK_INFO_PROGRESS_DIALOG_ID: {
            ProgressDialog dialog =
                  new ProgressDialog(Audio476145.this);
            String msg =
                  getString(
                        R.string.getting_track_info);
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog, so the next request
            // creates a new one; when no task is running nothing happens.
            dialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(
                           DialogInterface dialogInterface) {
                        if (null != metadataTask) {
                           metadataTask.cancel(true);
                           metadataTask = null;
                           pendingItem = null;
                           removeDialog(
                                 TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                     }
                  });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // The info dialog is filled from the trackInfo fields; the progress dialog starts the fetch
      // for pendingItem, and the fetch's callbacks show the info dialog when done.
      super.onPrepareDialog(id, dialog);

      if (id == TRACK_INFO_DIALOG_ID) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // An empty or null title shows the no-title string.
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }

            // Each optional section, artist, album, year, stream details and description, shows
            // its heading, divider line and text together when its value is non-empty and hides
            // all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (null != trackInfoArtist &&
                  trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (info != null) {
                  info.setText(trackInfoArtist);
                  info.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (info != null) {
                  info.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            info = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (null != trackInfoAlbum &&
                  trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (info != null) {
                  info.setText(trackInfoAlbum);
                  info.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (info != null) {
                  info.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            info = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (null != trackInfoYear &&
                  trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (info != null) {
                  info.setText(trackInfoYear);
                  info.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (info != null) {
                  info.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != trackInfoShoutcast &&
                  trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (info != null) {
                  info.setText(trackInfoShoutcast);
                  info.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (info != null) {
                  info.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            info = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (null != trackInfoDescription &&
                  trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (info != null) {
                  info.setText(trackInfoDescription);
                  info.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after the dialog has laid out its content; it
                  // is only restored when a description is shown.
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
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (info != null) {
                  info.setVisibility(View.GONE);
               }
            }
         }
      }

      else if (id == Audio476145.TRACK_INFO_PROGRESS_DIALOG_ID) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // Live streams get stream details instead of file metadata. The fetch is skipped for
            // the URL that last failed: for example, the first request for URL U fetches, an error
            // stores U in lastBadHtml, and a second request for U shows empty info at once.
            if (item.source.isLive()) {
               if (hasNewHtml(item.uri)) {
                  pendingItem = item;
                  HtmlFetchTask task = new HtmlFetchTask(
                        new HtmlFetchTask.ResponseCallback() {
                           @Override
                           public void onResponseReady(ShoutcastInfo info) {
                              showTrackInfo(item, info);
                           }
                           @Override
                           public void onResponseError(int errorCode) { lastBadHtml = item.uri; showTrackInfo(item, ShoutcastInfo.empty()); }
                        });
                  // Stored so that cancelling the progress dialog or onDestroy can cancel it.
                  metadataTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            pendingItem = item;
            // Results are applied through the handler, which runs them on the thread that created
            // this activity, before the info dialog is shown.
            MediaMetadataTaskCallback listener =
                  new MediaMetadataTaskCallback() {
                     @Override
                     public void onMetadataReceived(final String title,
                                            final String artist,
                                            final String album,
                                            final String year, final String description) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                 // A missing embedded title falls back to the playlist title; the
                                 // description also comes from the playlist item.
                                 trackInfoTitle = title != null && title.length() > 0 ?
                                       title : item.title;
                                 trackInfoArtist = artist;
                                 trackInfoAlbum = album;
                                 trackInfoYear = year;
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(TRACK_INFO_DIALOG_ID);
                              }
                           });
                        }
                     }
                     @Override
                     public void onIOException(IOException e) { onMetadataReceived(null, null, null, null, null); }
                  };
            // Local items are opened from the APK assets. The path is the playlist folder plus the
            // item URI when a folder is set: folder "sounds" with URI "a.mp3" opens
            // "sounds/a.mp3".
            if (item.isLocal()) {
               AssetMetadataTask task =
                     new AssetMetadataTask(
                           listener);
               metadataTask = task;
               try {
                  String file = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e) {
                  e.printStackTrace();
                  metadataTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                     });
                  }
                  return;
               }
            }
            // Remaining items are treated as remote and fetched by URI.
            RemoteMetadataTask task = new RemoteMetadataTask(
                  listener);
            metadataTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // With no pending item, for example after a cancelled fetch, the progress dialog is
         // removed.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
               }
            });
         }
      }
   }

   /** Update the shuffle mode indicator. */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button =
            (ImageButton) findViewById(
                  R.id.indicator_shuffle);
      if (null != button) {
         int colour = 0;
         switch (shuffleMode) {
            case SEQUENTIAL:
               colour = inactiveColor;
               button.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               break;
            case SHUFFLE:
               colour = activeColor;
               break;
            default:
               button.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor,
                     PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(colour,
               PorterDuff.Mode.SRC_IN);
      }
   }

   /** Implementation of ToggleShuffle for both button and context menu. */
   private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      AudioService svc = audioService;
      Playlist serviceList =
            (svc != null) ? svc.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null ||
                  !serviceList.isSameAs(playlist)) {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (null != prefs) {
         SharedPreferences.Editor editor =
               prefs.edit();
         if (null != editor) {
            editor.putString(
                  "PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /** Update the repeat mode indicator. */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView image =
            (ImageView) findViewById(
                  R.id.indicator_repeat);
      if (null != image) {
         int colour = 0;
         switch (repeatMode) {
            case OFF:
               colour = inactiveColor;
               image.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_repeat_black_24dp));
               break;
            case ONE_TRACK:
               colour = activeColor;
               image.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               break;
            case ALL_TRACKS:
               colour = activeColor;
               image.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(
                     ThemeUtils.resolveColor(Audio476145.this, R.attr.colorPrimary));
               break;
            default:
               image.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(inactiveColor,
                     PorterDuff.Mode.SRC_IN);
               return;
         }
         image.setColorFilter(colour,
               PorterDuff.Mode.SRC_IN);

      }
   }

   /** Implementation of ToggleRepeat for both button and context menu. */
   private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (null != prefs) {
         SharedPreferences.Editor editor =
               prefs.edit();
         if (null != editor) {
            editor.putString(
                  "REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Bring up a material dialog with required parameters for message,
    * click listener, and cancel listener. Defaults used for buttons.
    */
   private void showPermissionDialog(String msg,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder b =
            new android.support.v7.app.AlertDialog.Builder(Audio476145.this).setMessage(msg).setPositiveButton(
                  android.R.string.ok,
                  clickListener).setNegativeButton(
                  android.R.string.cancel,
                  clickListener).setOnCancelListener(cancelListener);
      b.create().show();

   }

   /**
    * Sets the track as ringtone, notification or alarm sound once the
    * storage permission is granted, asking for it if needed.
    */
   private void requestStoragePermissionAndSet(int type, int position) {
      pendingPermissionType = type;
      pendingPermissionIndex = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                           // The pending type is the request code, so the result handler knows
                           // which sound to set.
                           ActivityCompat.requestPermissions(Audio476145.this,
                                 new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                 pendingPermissionType);
                        }
                        else {
                           // Declining or cancelling the rationale clears the pending request.
                           pendingPermissionType = -1;
                           pendingPermissionIndex = -1;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                     }
                  });
            return;
         }
         ActivityCompat.requestPermissions(this,
               new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }
      // Permission already held: set the sound at once and clear the pending request.
      switch (type) {
         case 1:
            setRingtoneOrNotify(position, 1);
            break;
         case 2:
            setRingtoneOrNotify(position, 2);
            break;
         case 3:
            setRingtoneOrNotify(position, 4);
            break;
         default:
            break;
      }
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
   }

   /** Asks the user to allow modifying system settings. */
   private void requestWriteSettingsAndSet(int type, int position) {
      pendingPermissionType = type;
      pendingPermissionIndex = position;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                     startActivityForResult(intent, PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS);
                  }
                  else {
                     pendingPermissionType = -1;
                     pendingPermissionIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
               }
            });
   }

   /**
    * Request codes 1 to 3 match the types from requestStoragePermissionAndSet, and the track comes
    * from pendingPermissionIndex. A grant result of 0 means granted. The pending fields are
    * cleared for every code, including unknown ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setRingtoneOrNotify(pendingPermissionIndex, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setRingtoneOrNotify(pendingPermissionIndex, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setRingtoneOrNotify(pendingPermissionIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
   }

   /** Starts playing the track at the given index. */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
         startService(intent);
         // Cleared so that the next title update looks the view up again.
         trackTitleView = null;
         // If the service is not bound, the same intent is used to bind, and the UI is updated
         // when the connection arrives.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getAudioEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The group id selects the action and the item id carries the track position;
    * onContextItemSelected decodes both. The ringtone entry is only offered on devices with
    * telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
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

   /** Handler for the player control buttons. */
   @Override
   public void onClick(View view) {
      if (null != view) {
         int id = view.getId();
         // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
         // ALL_TRACKS and back to OFF.
         if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
               case OFF:
                  applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
         else {

            if (id == R.id.play) {
               if (null != audioService) {
                  // Play hands our list to the service and starts it at the playlist's current
                  // index, or 0 when there is no playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;

                  int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                  Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                        trackIndex);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                        0);
                  startService(intent);

                  getAudioEventName();
                  getActivityTitleForAnalytics();
               }
            }
            else if (id == R.id.pause) {
               if (null != audioService) {
                  Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
            }
            else if (id == R.id.stop) {
               if (null != audioService) {
                  Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
            }
            else if (id == R.id.prev) {
               // While the service plays our list, previous and next go to the service. Otherwise
               // only the local selection moves and the rows redraw; nothing starts playing.
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null) {
                        // Force recyclerview to call onBindViewHolder for each
                        // item.
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else if (id == R.id.next) {
               if (isPlayingPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null) {
                        // Force recyclerview to call onBindViewHolder for each
                        // item.
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /** Shared Preferences file that stores setup state. */
   private static final String PREFS_NAME =
         "com.ixtavio.pro.pubgringtonesfree.AudioActivity";

   /** Shared preferences for this instance of the app. */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }

   /** Saved repeat mode, falling back to the playlist's or the service's. */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode;
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      else {
         mode = null;
      }
      if (mode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /** Saved shuffle mode, falling back to the playlist's or the service's. */
   private Playlist.ShuffleMode getShuffleMode() {
      // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final
      // fallback.
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode;
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else {
         mode = null;
      }
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * -1 means take the active colour from the toolbar theme; any other value is used as given. The
    * inactive colour is the theme's contrast colour for it, or the active colour when no toolbar
    * theme is found. Shuffle and repeat start in the inactive colour until updateModeIndicators
    * tints them.
    */
   private void applyThemeColors(int currentColor) {
      if (currentColor == -1) {
         int res = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (res != 0) {
            currentColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, res));
            activeColor = currentColor;
         }
      }
      else {
         activeColor = currentColor;
      }

      inactiveColor = activeColor;
      int res = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (res != 0) {
         inactiveColor = ThemeUtils.contrastColor(
               ThemeUtils.themeFor(this, res),
               activeColor);
      }
      ImageView tiv = (ImageView) findViewById(R.id.play);
      if (null != tiv) {
         tiv.setColorFilter(activeColor,
               PorterDuff.Mode.SRC_IN);
      }
      tiv = (ImageView) findViewById(R.id.pause);
      if (null != tiv) {
         tiv.setColorFilter(activeColor,
               PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (null != tv) {
         tv.setTextColor(activeColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (null != tv) {
         tv.setTextColor(activeColor);
      }
      tiv = (ImageView) findViewById(R.id.prev);
      if (null != tiv) {
         tiv.setColorFilter(activeColor,
               PorterDuff.Mode.SRC_IN);
      }
      tiv = (ImageView) findViewById(R.id.next);
      if (null != tiv) {
         tiv.setColorFilter(activeColor,
               PorterDuff.Mode.SRC_IN);
      }
      tiv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (null != tiv) {
         tiv.setColorFilter(inactiveColor,
               PorterDuff.Mode.SRC_IN);
      }
      tiv = (ImageView) findViewById(R.id.indicator_repeat);
      if (null != tiv) {
         tiv.setColorFilter(inactiveColor,
               PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView) findViewById(R.id.time_total);
      if (null != tv) {
         tv.setTextColor(activeColor);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      // -1 means no swatch colour; then only the text colour is applied.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Shows share as a toolbar icon, or removes it from the menu when sharing is not allowed.
      if (shareActionVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only for expandable lists, and an animation requested earlier is
      // started now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPendingStart) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The checked submenu entries follow the saved modes each time the menu opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            int checkMenuId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ALL_TRACKS:
                  checkMenuId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  checkMenuId = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = submenu.findItem(checkMenuId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean supported = false;

      if (id == R.id.goto_current_track) {
         supported = true;
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.share) {
         supported = true;
         String text = "";
         // Share text comes from the service when it holds a track: "listening to" plus the title,
         // with the URI appended for remote items. Otherwise it is built from the playlist's
         // current item, and as a last resort from the fallback label.
         if (null != audioService && audioService.hasTrack()) {
            String title = audioService.getTrackTitle();
            if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, title);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote()) {
               text = text.length() > 0 ? text + " " : text;
               text = text + current.uri;
            }
         }
         else if (playlist != null &&
               playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            text = buildNowPlayingText(currentItem);
         }
         if (text.length() == 0) {
            String fallbackText =
                  AppResources.getLabel(this, fallbackTitle);
            text = getString(R.string.listening_to,
                  fallbackText);
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);
      }
      else if (id == R.id.refresh) {
         supported = true;
         savePlaylistPosition();

         startPlaylistExpand();

         getAudioEventName();
         getActivityTitleForAnalytics();

      }

      else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
         // The item is still passed on to the superclass.
         Playlist.ShuffleMode mode = (id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
         applyShuffleMode(mode, null);
      }
      else if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_off || id == R.id.repeat_mode_single) {
         // Repeat entries count as handled only when a playlist exists; otherwise the superclass
         // gets them.
         if (playlist != null) {
            supported = true;

            Playlist.RepeatMode mode = id == R.id.repeat_mode_off ?
                  Playlist.RepeatMode.OFF :
                  (id == R.id.repeat_mode_single ?
                        Playlist.RepeatMode.ONE_TRACK :
                        Playlist.RepeatMode.ALL_TRACKS);
            applyRepeatMode(mode, null);
         }
      }

      else if (id == R.id.stop) {
         supported = true;
         if (null != audioService) {
            Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
            startService(intent);
         }
      }

      // Give superclass a chance to handle it.
      return supported ? true :
            super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track position set when the context menu was built; -1 is passed to the
      // superclass.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      boolean consumed = false;
      // Group 11 downloads a downloadable, non-live track and plays it when the download is done.
      if (item.getGroupId() == 11) {
         consumed = true;
         if (playlist != null) {
            AudioItem audioItem =
                  playlist.getItem(position);
            if (audioItem != null
                  && audioItem.isDownloadable()
                  && !audioItem.source.isLive()) {
               // A fresh request code keeps this PendingIntent separate from earlier ones, since
               // PendingIntents that differ only in extras are treated as the same.
               int playRequestCode = IdGenerator.next();

               Playlist thisPlaylist = playlist;
               String title = audioItem.title;

               Intent intent =
                     new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
                           null, this, AudioService.class);
               intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                     position);
               intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
                     0);

               if (thisPlaylist != null) {
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", thisPlaylist.id);
               }

               String managerPrefix =
                     Audio476145_PlaylistManager.getActionPrefix();
               intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

               if (title != null && !title.isEmpty()) {
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
               }

               // The load intent lets the player reload this screen's saved playlist file when the
               // download starts playback.
               Intent playlistLoad =
                     Audio476145_PlaylistManager.createLoadIntent(this,
                           "Audio476145_playlist.json");
               PendingIntent loadIntent =
                     PendingIntent.getService(this,
                           IdGenerator.next(),
                           playlistLoad, 0);
               intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", loadIntent);

               PendingIntent playIntent =
                     PendingIntent.getService(this,
                           playRequestCode, intent, 0);
               if (playIntent != null) {
                  // When bound, the cache service is called directly; otherwise the same request
                  // is sent as a download intent with the autoplay extras.
                  if (cacheService != null) {
                     cacheService.download(
                           audioItem.uri,
                           false, true,
                           playIntent);
                  }
                  else {
                     Intent serviceIntent = new Intent(
                           "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                           audioItem
                                 .uri);
                     serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
                     serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                           playIntent);

                     startService(serviceIntent);
                  }
                  getAudioEventName();
                  getActivityTitleForAnalytics();
               }
               else {
                  Toast.makeText(Audio476145.this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
               }
            }
         }
      }
      else if (item.getGroupId() == 12) {
         // Group 12 queues a download without playback.
         consumed = true;
         if (playlist != null) {
            AudioItem audioItem =
                  playlist.getItem(position);
            if (audioItem != null
                  && audioItem.isDownloadable()
                  && !audioItem.source.isLive()) {
               if (cacheService != null) {
                  cacheService.enqueueDownload(
                        audioItem.uri);
               }
               else {
                  Intent serviceIntent = new Intent(
                        "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                  serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                        audioItem
                              .uri);
                  serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);

                  startService(serviceIntent);
               }
            }
         }
      }
      else if (item.getGroupId() == 13) {
         // Group 13 cancels a download, only while the cache service is bound.
         consumed = true;
         if (playlist != null &&
               cacheService != null) {
            AudioItem audioItem =
                  playlist.getItem(position);
            if (audioItem != null) {
               cacheService.cancelDownload(
                     audioItem.uri);
            }
         }
      }
      else if (item.getGroupId() == 14 ||
            item.getGroupId() == 15) {
         // Groups 14 and 15 both play the selected track.
         consumed = true;
         playTrackAt(position);
         getAudioEventName();
         getActivityTitleForAnalytics();
      }
      else if (item.getGroupId() == 16) {
         // Group 16 pauses, but only when the selected row is the current track of a list the
         // service is playing.
         consumed = true;
         if
         (audioService != null && playlist != null) {
            boolean matching =
                  playlist.matches(audioService.getPlaylist());
            if (matching && position == playlist.getCurrentIndex()) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
               startService(intent);
            }
         }
      }
      else if (item.getGroupId() == 17) {
         // Group 17 stops under the same condition as pause.
         consumed = true;
         if
         (audioService != null && playlist != null) {
            boolean matching =
                  playlist.matches(audioService.getPlaylist());
            if (matching && position == playlist.getCurrentIndex()) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
               startService(intent);
            }
         }
      }
      else if (item.getGroupId() == 18) {
         // Group 18 resets the saved progress to 0; when the row is the track now playing, the
         // player also seeks to the start. The rows redraw only if something was reset.
         consumed = true;
         boolean cancelled = false;
         if (audioService != null &&
               playlist != null) {
            boolean matching =
                  playlist.matches(audioService.getPlaylist());
            if (matching &&
                  position == playlist.getCurrentIndex()) {
               // Restart the playing track from the beginning.
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (cacheService != null) {
                  cacheService.setProgress2(
                        playlist.getUri(position),
                        0);
               }

               cancelled = true;
            }
            else if (cacheService != null) {
               cacheService.setProgress2(
                     playlist.getUri(position),
                     0);

               cancelled = true;
            }

            if (cancelled) {
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
      else if (item.getGroupId() == 19) {
         // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
         // service is not bound.
         consumed = true;
         if (playlist != null) {
            AudioItem audioItem =
                  playlist.getItem(position);
            if (audioItem != null) {
               if (cacheService != null) {
                  cacheService.deleteFile(
                        audioItem.uri);
               }
               else {
                  Intent serviceIntent = new Intent(
                        "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                  serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                        audioItem.uri);
                  startService(serviceIntent);
               }
            }
         }
      }
      else if (item.getGroupId() == 1) {
         // Groups 1 to 3 set ringtone, notification or alarm sound: the settings permission is
         // requested first when needed, then storage permission.
         consumed = true;
         if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
               requestStoragePermissionAndSet(1, item.getItemId());
            }
            else {
               requestWriteSettingsAndSet(1, item.getItemId());
            }
         }
      }
      else if (item.getGroupId() == 2) {
         consumed = true;
         if (notificationMenuEnabled) {
            if (canWriteSettings()) {
               requestStoragePermissionAndSet(2, item.getItemId());
            }
            else {
               requestWriteSettingsAndSet(2, item.getItemId());
            }
         }
      }
      else if (item.getGroupId() == 3) {
         consumed = true;
         if (alarmMenuEnabled) {
            if (canWriteSettings()) {
               requestStoragePermissionAndSet(3, item.getItemId());
            }
            else {
               requestWriteSettingsAndSet(3, item.getItemId());
            }
         }
      }

      else if (item.getGroupId() == 4) {
         // Group 4 shares the selected track's text, using the fallback label when the built text
         // is empty.
         consumed = true;
         if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
               AudioItem selectedTrack =
                     playlist.getItem(position);
               if (selectedTrack != null) {
                  String text = buildNowPlayingText(selectedTrack);
                  if (text.length() == 0) {
                     String fallbackText =
                           AppResources.getLabel(this, fallbackTitle);
                     text = getString(R.string.listening_to, fallbackText);
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT,
                        text);
               }
               else {
                  Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
            if (null != shareIntent) {
               startActivity(shareIntent);
            }
         }
      }
      else if (item.getGroupId() == 6) {
         // Show track info.
         if (playlist != null) {
            AudioItem audioItem =
                  playlist.getItem(position);
            if (audioItem != null) {
               audioItem.source.isLive();
               // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start
               // the fetch.
               pendingItem = audioItem;

               showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
         }

         consumed = true;
      }

      return consumed
            ? consumed
            : super.onContextItemSelected(item);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio476145_activity_title);
   }

   @Override
   protected boolean isParentReachable() {
      return
            activityHelper.isReachable(this, "material");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Builds "Now Playing" text to share.
    *
    * Format is "Listening to [title] ([album], [artist], [year]) [URL]"
    *
    * @param item The playlist item to describe.
    * @return The full text to share.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if ((item != null) && item.title != null && item.title.length() > 0) {
         String title = item.title;
         String album = item.album;
         String artist = item.artist;
         String year = item.year;

         boolean haveAlbum = album != null && album.length() > 0;
         boolean haveArtist = artist != null && artist.length() > 0;
         boolean haveYear = year != null && year.length() > 0;

         text = title;
         if (haveAlbum || haveArtist || haveYear) {
            text = title + " (";
            if (haveAlbum) {
               text += album;
               if (haveArtist) {
                  text += ", " + artist;
               }

               if (haveYear) {
                  text += ", " + year;
               }
            }
            else if (haveArtist) {
               text += artist;
               if (haveYear) {
                  text += ", " + year;
               }
            }
            else if (haveYear) {
               text += year;
            }
            text += ")";
         }

         if (item.isRemote()) {
            if (text.length() > 0) {
               text += " ";
            }
            text += item.uri;
         }
      }
      else if ((item != null) && item.uri != null && item.uri.length() > 0) {
         text = item.uri;
      }
      return getString(R.string.listening_to, text);
   }

   private static final int PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS = 50;

   /**
    * Informs us whether the user enabled "modify system settings" for us.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingPermissionType != - 1 && pendingPermissionIndex != - 1) {
               requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
            }
         }
         else {
            pendingPermissionType = - 1;
            pendingPermissionIndex = - 1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The view is looked up lazily so the text can be set even before updatePlayerUi has run.
    */
   private void setTotalTimeText(String totalTimeText) {
      if (null == totalTimeView) {
         totalTimeView =
               (TextView) findViewById(R.id.time_total);
      }

      if (null != totalTimeView) {
         totalTimeView.setText(totalTimeText);
      }
   }

   private void setCurrentTimeText(String currentTimeText) {
      if (null == currentTimeView) {
         currentTimeView =
               (TextView) findViewById(R.id.time_current);
      }

      if (null != currentTimeView) {
         currentTimeView.setText(
               currentTimeText);
      }
   }

   /** Text currently shown as track title. */
   private String statusText;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * The text is stored before the view lookup, so the saved state stays right even without a
    * view.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView =
               (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private TextView trackTitleView;

   private ImageButton playButton;

   private ImageButton pauseButton;

   /** Whether or not the service is playing this playlist. */
   private boolean isPlayingPlaylist() {
      return
            audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist());
   }

   private void updatePlayerUi() {
      // The seek bar is always looked up again here, since onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // With no service, or a service playing another list, the controls are reset to a
         // disabled, no-track state and the rows redraw.
         if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(
                  getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         seekBar.setEnabled(true);

         if (audioService.hasTrack()) {
            // The maximum is the track duration, so progress values from the service and the
            // position broadcasts share its units.
            seekBar.setMax(
                  audioService.getDuration());

            // The service title replaces the shown title only when the title view was reset or the
            // no-track text is shown, so a title or error already on screen is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(
                  getString(R.string.no_track))) {
               setTrackTitle(audioService.getTrackTitle());
            }

            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
               seekBar.setProgress(seekPos);
               setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int totalTime =
                  audioService.getDuration();
            setTotalTimeText(
                  totalTime != -1 ?
                        TimeFormatter.format(totalTime) :
                        "0:00");

            // Starts the once-per-second progress cycle when playing.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater,
                     TICK_WAIT);
            }
         }
         else {
            seekBar.setProgress(0);
         }

         seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(
                        SeekBar seekBar,
                        int progress, boolean fromUser) {
                     // Only user drags seek, and only on our own list; the time label follows the
                     // drag in any case.
                     if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(
                              TimeFormatter.format(progress));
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

   private void updatePlayPauseButtons(boolean playing) {
      // Only show pause when the service plays this playlist.
      playing = playing && isPlayingPlaylist();

      if (null == playButton) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (null != playButton) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (null == pauseButton) {
         pauseButton =
               (ImageButton) findViewById(R.id.pause);
      }
      if (null != pauseButton) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Whether the given URL differs from the last one that returned bad HTML.
    */
   private boolean hasNewHtml(String url) {
      // A null URL gives false, so a live item with no URL shows empty stream info without a
      // fetch.
      return url != null && ! url.equals(
            lastBadHtml);
   }

   /**
    * Set by the fetch error callback; volatile makes the write visible to other threads.
    */
   volatile String lastBadHtml;

   /**
    * -1 until onCreate resolves it.
    */
   int fallbackTitle = - 1;

   /**
    * Accepts the sound types used by setRingtoneOrNotify: 1 ringtone, 2 notification and 4 alarm;
    * any other value throws.
    */
   private String getTypeLabel(int type) {
      int label;
      switch (type) {
         case 1:
            label = R.string.ringtone;
            break;
         case 2:
            label = R.string.notification_sound;
            break;
         case 4:
            label = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException(
                  "Invalid type: " + type);
      }
      return getString(label);
   }

   private boolean hasTelephony() {
      TelephonyManager tm =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // With no TelephonyManager the device is treated as having telephony.
      if (tm != null) {
         return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return true;
   }

   /**
    * Needs mounted external storage and a valid index. Live streams are refused, as is a ringtone
    * on a device without telephony; otherwise SetRingtoneService gets the item, the playlist
    * folder and the type.
    */
   private void setRingtoneOrNotify(int position, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem selectedTrack =
                  playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
            if (selectedTrack != null) {
               if (selectedTrack.source.isLive()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(
               R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
    * toasts.
    */
   private void showToast(String message) {
      if (message != null &&
            message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /** Running task that fetches track info. */
   TrackInfoTask metadataTask;
   /** There is a pendingItem when a TrackInfo fetch is in progress. */
   AudioItem pendingItem;

   /**
    * The trackInfo fields hold what the info dialog shows; they are saved and restored across
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;

   private View trackInfoView;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * The fetch state is cleared at once, while the dialog work is posted to the handler.
    * ShoutcastInfo.empty() is compared by identity. Otherwise the station name follows the title
    * after a blank line, and the status and listener counts form the stream section, one per line.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      metadataTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

               if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else {
                  String separator = System.getProperty("line.separator");

                  trackInfoTitle = shoutcastInfo.getStationName().length() > 0 ?
                        item.title + separator + separator + shoutcastInfo.getStationName() :
                        item.title;

                  trackInfoShoutcast = getString(shoutcastInfo.online != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) + separator +
                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                              shoutcastInfo.totalListeners) +
                        separator +
                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);

               hasNewHtml(item.uri);
            }
         });

      }
   }

   /** Whether the cached file for the given path is present on disk. */
   private boolean isCachedFilePresent(String path) {
      return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
   }

   /** Cancels a cache sync still running and starts a new one. */
   private void startCacheSync() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /** Brings the cache states in line with the playlist and the player. */
   final class CacheSyncTask extends AsyncTask {
      Audio476145 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;
         boolean changed = false;
         // With a service, each tracked track is reconciled. A kept flag is dropped when the file
         // is gone; a downloaded track becomes kept if the file exists, otherwise its state resets
         // to NONE. With auto-download, QUEUED tracks are queued again; PLAYING or STREAMING on
         // any track but the current one becomes STOPPED. The current track then gets STREAMING,
         // PLAYING or PAUSED.
         if (playlist != null && activity.cacheService != null) {
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if (audioService != null) {
               boolean playingThis = playlist.matches(audioService.getPlaylist());
               // When the service plays another list, tracks are compared with AudioItem.empty()
               // instead of the service's current item.
               AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
               int size = playlist.size();
               // The loop stops early once cancelled by a newer sync or onStop.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     boolean isCurrent = audioItem.isSameTrack(current);
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.kept) {
                           if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                              activity.cacheService.setKept(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                              activity.cacheService.setKept(url, true);
                           }
                           else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                              activity.cacheService.enqueueDownload(audioItem.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!playingThis || !isCurrent)) {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     if (playingThis && isCurrent) {
                        CacheItem.CacheState playState;
                        if (audioService.isPlaying()) {
                           playState = audioService.isStreaming()
                                 ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else {
                           // Neither playing nor paused: the current track's state is left as it
                           // is.
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           playState = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setStatus(url, playState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a service only the kept and downloaded states are reconciled, with the
               // same rules as above.
               int size = playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.kept) {
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                              continue;
                           }
                           activity.cacheService.setKept(url, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                              activity.cacheService.setKept(url, true);
                           }
                           else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         // Reported to onPostExecute, which redraws only when something changed.
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled run or one with no changes leaves the list as it is.
         if (!isCancelled() && changed && activity.trackList != null) {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
