/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, skip, seek, shuffle and repeat choices to a bound AudioService,
 * mostly as action Intents sent through startService. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop saves the playlist, cancels the cache
 * sync task, unbinds and unregisters them, so the service fields may be null between those calls.
 * When the resources mark the playlist as expandable, it comes from Audio476148_PlaylistManager,
 * which loads, expands and saves a JSON file and answers by broadcast; otherwise it is built
 * directly from string arrays. Per-track context menu actions show metadata in managed dialogs
 * filled by background tasks, or pass a track to SetRingtoneService once the settings and storage
 * permissions are granted. Shuffle and repeat modes live in SharedPreferences and are reapplied to
 * every playlist the screen adopts.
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

/**
 * Besides being the screen, the activity is its own click listener for the transport buttons and
 * the PlaylistAdapter's item-click and context-menu listener, so the adapter calls back into
 * onItemClick and onCreateItemContextMenu with row positions that the rest of the class uses as
 * playlist indexes.
 */
public class Audio476148 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


   /**
    * The literal 0xffffffff is the int -1, so the themeColor == -1 test in onCreate is true and
    * the field is replaced by AppResources.resolveDefault; the result is later passed to
    * AppResources.getLabel for the fallback share text.
    */
   int themeColor = 0xffffffff;

   private static boolean initialized = true;

   /**
    * Builds the string "audio_event" by lower-casing the activity type and adding a suffix.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Intent extra holding a track index to start playing once both the playlist and the service
    * are ready; it is read only on a fresh launch, and -1 means no track was requested.
    */
   static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

   /**
    * Managed dialog ids: showing the progress dialog starts a metadata fetch in onPrepareDialog,
    * and the fetch callbacks then show the info dialog with the results.
    */
   static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

   @Override
   protected String getActivityTypeForAnalytics() { return "Audio"; }

   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Audio476148_activity_title); }

   /**
    * Static, so one checker serves every instance of this activity; isParentReachable asks it
    * about the "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string-array resource rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Toolbar background colour recorded by onToolbarSwatchReady and applied to the music controls
    * row.
    */
   private int toolbarColor;
   /**
    * Mirrors the last text given to the track title view, even when that view was not found; it is
    * saved in instance state and compared with R.string.no_track to decide whether a newer title
    * may overwrite it.
    */
   private String statusText;

   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
    * leaves it in place and clears only serviceBound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * serviceBound turns true when the connection arrives, while serviceBinding marks a bind
    * already requested, so onStart does not bind twice while the first request is pending; onStop
    * clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Set when the cache service connects; cacheBound tracks the binding so onStop unbinds only
    * what was bound.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Each receiver field is null while unregistered; onStart registers a receiver only when its
    * field is null and onStop nulls it after unregistering, which keeps registration to one per
    * start.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one cache sync task is referenced here; startCacheSync cancels the previous one
    * before replacing it, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheTask;
   /**
    * Feature switches that decide which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on them; all are true here.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;

   /**
    * Phase of the blinking elapsed-time label; the blink runnable applies it and then flips it.
    */
   private boolean blinkOn = false;
   /**
    * Created while the activity is constructed, so it posts to that thread's looper; metadata
    * callbacks use it to remove and show dialogs on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Contents of the track info dialog; all of them are written to and restored from instance
    * state so a recreated activity can show the same dialog again.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which reads
    * its scroll offset.
    */
   private View trackInfoView;
   /**
    * Track whose metadata is being fetched; it is parcelled into instance state, and onCreate
    * treats its presence as a dialog to restore.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task, cancelled in onDestroy and when the progress dialog is cancelled; each
    * fetch callback clears it.
    */
   TrackInfoTask pendingTask;
   /**
    * URI of the last live stream whose Shoutcast info was fetched; isNewHtml compares against it
    * so the same stream is not fetched twice in a row. It is written in the fetch task's response
    * callback.
    */
   volatile String lastHtml;
   /**
    * Result of Playlist.fromResources: when true the playlist goes through
    * Audio476148_PlaylistManager (load, expand, save, refresh item); when false it is built once
    * from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from a notification; whichever of
    * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
    * it, so track 0 is started at most once.
    */
   private boolean autoPlayPending;
   /**
    * Set when a configuration change retains state and reset in onPause.
    */
   private boolean configRetained;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item; null before the menu is built and when the menu drops it because
    * needRefresh is false.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
    * start it once the item is available.
    */
   private boolean progressPending;
   /**
    * Decides whether the options menu keeps the refresh item; it follows playlistExpandable and is
    * saved in instance state.
    */
   private boolean needRefresh;
   /**
    * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheHelper cacheHelper;
   /**
    * These codes serve both as runtime-permission request codes and as the selector of ringtone,
    * notification or alarm in setAsRingtone; REQUEST_CODE_WRITE_SETTINGS instead identifies the
    * return from the system settings screen.
    */
   private final static int REQUEST_CODE_RINGTONE = 1;
   private final static int REQUEST_CODE_NOTIFICATION = 2;
   private final static int REQUEST_CODE_ALARM = 3;
   private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
   /**
    * Action and track to resume once a permission is granted; both are reset to -1 together
    * whenever a request ends, whether granted, denied or cancelled.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast so a new message replaces the previous one instead of queueing
    * behind it.
    */
   private Toast toast = null;
   /**
    * Default tints until applyTheme runs; accentColor colours the main controls and secondaryColor
    * the inactive shuffle and repeat indicators.
    */
   private int accentColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int rotation = -1;
   /**
    * Index copied from EXTRA_AUTO_PLAY_TRACK; once handled it is reset to -1 whether or not
    * playback actually started.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection for AudioService: on connect it shares a playlist with the service, refreshes the
    * controls and runs any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service object, which is read directly so its
         // methods can be called in-process.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         // The controls are refreshed first, because until now every service-dependent view showed
         // the idle state.
         refreshPlayerUi();
         // A service paused on this same playlist restarts the blinking elapsed-time label that
         // signals the pause.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
               if (blinkHelper != null) {
                  blinkHelper.start();
               }
            }
         }
         // Reconciles the two playlists: if the service already holds a non-empty playlist
         // matching ours, the activity adopts the service's instance so both share one current
         // index and state; if the service has none or an empty one, it receives ours. A non-empty
         // service playlist that does not match is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }
            // Auto-play is allowed only when the service is idle, or paused on a different
            // playlist. For example, a service paused on this playlist keeps its position, while
            // one paused on another playlist is replaced by this one.
            boolean canAutoPlay = !audioService.isActive()
                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit track index from the launching intent takes priority over the generic
            // start at track 0; both flags are cleared even when canAutoPlay is false, so neither
            // fires on a later connection.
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
         // Indicators follow the saved preferences rather than the service, since the saved modes
         // are what every new playlist receives.
         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps pointing at the old service object.
         serviceBound = false;
      }
   };

   /**
    * Connection for AudioCacheService; once connected it loads this screen's cache records and
    * starts a sync of cache state against the playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         // The current file name is set before this activity's own cache file is merged in, and
         // the sync runs last so it sees the merged records.
         cacheService.setCurrentFileName("audio_cache.dat");
         cacheService.loadAndMerge("Audio476148_cache.dat");
         startCacheSync();
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Only the flag and helper are cleared; cacheService keeps its last reference.
         cacheHelper = null;
      }
   };

   /**
    * Reads "REPEAT_MODE" from the shared preferences with OFF as the default; valueOf throws if
    * the stored string is not a RepeatMode name. The fallback chain through the playlist, the
    * service and OFF runs only when getPrefs returns null.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode rm = null;
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         rm = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                 Playlist.RepeatMode.OFF.name()));
      }
      if (rm == null) {
         if (playlist != null) {
            rm = playlist.repeatMode;
         } else if (audioService != null) {
            rm = audioService.getRepeatMode();
         } else {
            rm = Playlist.RepeatMode.OFF;
         }
      }
      return rm;
   }

   /**
    * Same scheme as the repeat mode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode sm = null;
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         sm = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                 Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (sm == null) {
         if (playlist != null) {
            sm = playlist.shuffleMode;
         } else if (audioService != null) {
            sm = audioService.getShuffleMode();
         } else {
            sm = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return sm;
   }

   /**
    * Stops the blink and leaves the elapsed-time label visible, whatever phase the blink was in;
    * nothing happens if the label was never looked up.
    */
   private void stopBlinking() {
      if (blinkHelper != null && currentTimeView != null) {
         blinkHelper.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick applies blinkOn and then flips it; since blinkOn starts false, the first tick hides
    * the label, the second shows it, and so on until stopBlinking.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Polls the service once a second while it plays: a valid position moves the seek bar and the
    * elapsed-time text, and -1 shows "0:00". It reposts itself only while isPlaying holds, so the
    * loop ends on pause or stop, and it does nothing once onStop has cleared seekBar.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000); // repeat every second
            }
         }
      }
   };

   /**
    * The three text setters look their view up lazily and cache it, skipping silently when the
    * layout has no such view; onStop and playTrack clear cached views so they are found again.
    */
   private void setCurrentTimeText(String s) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(s);
      }
   }

   private void setTotalTimeText(String s) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(s);
      }
   }

   private void setTrackTitle(String s) {
      // statusText is updated before the view lookup, so it holds the latest title even if the
      // view is missing.
      statusText = s;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(s);
      }
   }

   /**
    * The pause button is shown only when the caller says audio is playing and the service is
    * playing this very playlist; in every other case the play button is shown. For example,
    * isPlaying true with the service on another playlist still shows play.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean isMatchingPlaylist = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(isMatchingPlaylist ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(isMatchingPlaylist ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions come from rows without a valid adapter position and are ignored.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for one row; each entry's group id names the action (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
    * onContextItemSelected reads back as the track index.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist == null) return;
      // Invalid positions produce no menu entries at all.
      if (!playlist.isValidIndex(position)) return;

      AudioItem item = playlist.getItem(position);
      // Track info is offered only when the row has an item; otherwise the generic title is used
      // and only the sound and share actions follow.
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(
                 6,
                 position,
                 0,
                 R.string.audio_context_menu_track_info
         );
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, since a device without a phone radio cannot
      // use a ringtone.
      if (ringtoneEnabled && hasTelephony()) {
         menu.add(
                 1,
                 position,
                 0,
                 R.string.audio_context_menu_ringtone
         );
      }
      if (notificationEnabled) {
         menu.add(
                 2,
                 position,
                 0,
                 R.string.audio_context_menu_notification_sound
         );
      }
      if (alarmEnabled) {
         menu.add(
                 3,
                 position,
                 0,
                 R.string.audio_context_menu_alarm_sound
         );
      }
      if (shareEnabled) {
         menu.add(
                 4,
                 position,
                 0,
                 R.string.audio_context_menu_share
         );
      }
   }

   /**
    * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
    * manager counts as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
              (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null
              ||
              telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Handles the transport and mode buttons; play, pause and stop are sent to the service as
    * action intents, while prev and next act on the service only when it is playing this playlist.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // The service receives this playlist and starts at the playlist's current index, or 0
            // without a playlist, so pressing play after browsing with prev and next begins at the
            // browsed track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // When the service is on another playlist, or none, prev and next only move this
         // playlist's cursor and redraw the rows so the highlighted track changes without playing
         // anything.
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between its two modes, with a toast describing the new state.
         if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per press.
         switch (getSavedRepeatMode()) {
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
    * Dispatches context menu choices by group id and reads the track index from the item id; menu
    * items with id -1 are not track entries and go to the parent. Returns true for every handled
    * group, and trackEvent marks the groups that start playback.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }
      boolean trackEvent = false;
      switch (item.getGroupId()) {
         // Stores the item and shows the progress dialog; the actual fetch is started by
         // onPrepareDialog when that dialog is shown.
         case 6:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  audioItem.source.isLive();
                  pendingItem = audioItem;
                  showDialog(DIALOG_TRACK_INFO_PROGRESS);
               }
            }
            break;
         // Setting a sound needs permission to write system settings first; without it the user is
         // sent to the settings screen, and onActivityResult resumes the same action and track on
         // return.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  ensureStoragePermissionThenSet(REQUEST_CODE_RINGTONE, trackIndex);
               } else {
                  requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  ensureStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION, trackIndex);
               } else {
                  requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  ensureStoragePermissionThenSet(REQUEST_CODE_ALARM, trackIndex);
               } else {
                  requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
               }
            }
            break;
         // Shares a text built from the selected track; missing playlist or item shows an error
         // toast and no share intent is started.
         case 4: {
            Intent shareIntent = null;
            if (shareEnabled) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     String shareText = buildTrackLabel(audioItem);
                     if (shareText.length() == 0) {
                        shareText = getString(
                                R.string.listening_to,
                                AppResources.getLabel(this, themeColor)
                        );
                     }
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         }
         // Downloads the track and plays it when done: a PendingIntent for the service's PLAY
         // action carries the track index, playlist id, manager prefix, an optional title and a
         // PendingIntent that reloads the playlist file, so playback can start even after this
         // screen is gone. Only downloadable, non-live items qualify.
         case 11:
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                  // Each PendingIntent gets a new request code from IdGenerator, so it does not
                  // match, and reuse the extras of, an earlier one built from an equal intent.
                  int pendingIntentId = IdGenerator.next();
                  String title = item2.title;
                  Intent playIntent = new Intent(
                          "com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
                          null,
                          this,
                          AudioService.class
                  );
                  playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
                             playlist.id);
                  }
                  playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio476148_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio476148_PlaylistManager.createLoadIntent(this,
                          "Audio476148_playlist.json");
                  playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingPlayIntent = PendingIntent.getService(
                          this,
                          pendingIntentId,
                          playIntent,
                          0
                  );
                  // With the cache service bound the download is requested directly; otherwise the
                  // same request goes out as a DOWNLOAD intent carrying the autoplay flag and the
                  // pending play intent.
                  if (pendingPlayIntent != null) {
                     if (cacheService != null) {
                        cacheService.download(item2.uri, false, true,
                                pendingPlayIntent);
                     } else {
                        Intent downloadIntent = new Intent(
                                "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        downloadIntent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                                item2.uri
                        );
                        downloadIntent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY",
                                true
                        );
                        downloadIntent.putExtra(
                                "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
                                pendingPlayIntent
                        );
                        startService(downloadIntent);
                     }
                     trackEvent = true;
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Queues the track for download without autoplay, using the bound cache service when
         // available and a DOWNLOAD intent otherwise.
         case 12:
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                  if (cacheService != null) {
                     cacheService.enqueueDownload(item2.uri);
                  } else {
                     Intent downloadIntent = new Intent(
                             "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class
                     );
                     downloadIntent.putExtra(
                             "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                             item2.uri
                     );
                     downloadIntent.putExtra(
                             "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY",
                             false
                     );
                     startService(downloadIntent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; with no binding the choice is ignored.
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null) {
                  cacheService.cancelDownload(item2.uri);
               }
            }
            break;
         // Both groups simply play the selected track.
         case 14:
         case 15:
            playTrack(trackIndex);
            trackEvent = true;
            break;
         // Pause and stop are sent only when the service is playing this playlist and the chosen
         // index is playable, so a menu on another playlist's row cannot stop unrelated playback.
         case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(trackIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(
                       audioService.getPauseAction(),
                       null,
                       this,
                       audioService.getClass()
               );
               startService(pauseIntent);
            }
            break;
         case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(trackIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(
                       audioService.getStopAction(),
                       null,
                       this,
                       audioService.getClass()
               );
               startService(stopIntent);
            }
            break;
         // Resets a track's progress to the start: on the service's playlist it also seeks the
         // player to 0, and the cached progress for the track's URI is zeroed whenever the cache
         // service is bound. Rows are redrawn only when something was reset.
         case 18:
            if (audioService != null && playlist != null) {
               boolean shouldUpdate = false;
               if (playlist.matches(audioService.getPlaylist())
                       && playlist.isPlayable(trackIndex)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                  }
                  shouldUpdate = true;
               } else if (cacheService != null) {
                  cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                  shouldUpdate = true;
               }
               if (shouldUpdate) {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy of the track, directly through the bound cache service or by a
         // DELETE intent.
         case 19:
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null) {
                  if (cacheService != null) {
                     cacheService.deleteFile(item2.uri);
                  } else {
                     Intent deleteIntent = new Intent(
                             "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class
                     );
                     deleteIntent.putExtra(
                             "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI",
                             item2.uri
                     );
                     startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      if (trackEvent) {
         getEventName();
         getActivityTitleForAnalytics();
      }

      return true;
   }

   /**
    * Builds the share text "title (artist, album, year)" with only the fields present, adding the
    * URI for remote items, and wraps it in R.string.listening_to. For example title "T", artist
    * "A", no album and year "Y" gives "T (A, Y)"; an item without a title uses its URI, and a null
    * item gives an empty label inside the wrapper.
    */
   private String buildTrackLabel(AudioItem audioItem) {
      String label = "";
      if (audioItem != null) {
         label = audioItem.title;
         if (label != null && label.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            if (haveArtist || haveAlbum || haveYear) {
               label += " (";
               if (haveArtist) {
                  label += artist;
                  if (haveAlbum) {
                     label += (", " + album);
                  }
                  if (haveYear) {
                     label += (", " + year);
                  }
               } else if (haveAlbum) {
                  label += album;
                  if (haveYear) {
                     label += (", " + year);
                  }
               } else if (haveYear) {
                  label += year;
               }
               label += ")";
            }
            if (audioItem.isRemote()) {
               if (label.length() > 0) {
                  // A space separates the details from the URI of a remote item.
                  label += ' ';
               }
               label += audioItem.uri;
            }
         } else {
            label = audioItem.uri;
            if (label == null || label.length() <= 0) {
               label = "";
            }
         }
      }
      label = getString(R.string.listening_to, label);
      return label;
   }

   /**
    * Setup runs in a fixed order: controls are inflated and wired, the list is prepared, saved
    * state and the launching intent are read, and only then is the playlist source chosen, because
    * that choice depends on the restored flags.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio476148_activity_title);

      // The stub is replaced by the music controls layout; an inflated id of -1 lets the inflated
      // view keep the id from its own layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons found here are cached so updatePlayPauseButtons can toggle them later without
      // another lookup.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // The list has fixed size and a vertical linear layout; the adapter is attached later by
      // refreshPlaylistView once a playlist exists.
      playlistView = (RecyclerView)findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // True when the saved state shows the info dialog was open or a fetch was pending; such a
      // restore asks for a playlist load with an age limit of 0 instead of one day.
      boolean wasShowingTrackInfo = false;

      if (themeColor == -1) {

         themeColor = AppResources.resolveDefault(this);

      }

      // The keys match those written by onSaveInstanceState; a restored status text is pushed to
      // the title view at once.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         wasShowingTrackInfo = showingTrackInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            wasShowingTrackInfo = true;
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
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent activityIntent = getIntent();

      boolean fromNotification = false;
      if (activityIntent != null) {
         fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
         // The auto-play index is honoured only on a fresh launch, so recreating the activity
         // after a rotation never restarts playback.
         autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
      }
      // A launch from the notification returns to ongoing playback and must not start track 0.
      autoPlayPending = (savedInstanceState == null && !fromNotification);

      // While the manager is not already loading, the resources decide: an expandable playlist is
      // requested from the JSON file, and a plain one is built synchronously here.
      if (!Audio476148_PlaylistManager.isLoading(this)) {
         playlistExpandable = (Playlist.fromResources(this, R.array.Audio476148_track_types, R.array.Audio476148_track_files));
         if (playlistExpandable) {
            needRefresh = true;
            long maxAgeMillis = 0L;
            if (!wasShowingTrackInfo && !(showingTrackInfo)) {
               // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
               maxAgeMillis = 24 * 60 * 60 * 1000L; // don't reload file if it's less than a day old
            }
            loadPlaylistFile(maxAgeMillis);
         } else {
            // Builds the playlist from the files, titles, descriptions and types arrays with the
            // saved shuffle and repeat modes, tagged with this class name as owner, and shows it
            // at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.playlistKey = "Audio476148/playlist_906522_714185_476148";
            Playlist.PlaylistExpander expander = builder
                    .withResources(this, R.array.Audio476148_track_files,
                            R.array.Audio476148_track_titles,
                            R.array.Audio476148_track_descriptions,
                            R.array.Audio476148_track_types);
            expander.mode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getSavedShuffleMode();
            expander.repeatMode = getSavedRepeatMode();
            expander.owner = getClass().getName();
            playlist = expander.build();
            refreshPlaylistView();
         }
      } else {
         // A load already in progress will deliver the playlist by broadcast; a fresh start
         // recomputes the flags here, and an expansion in progress turns on the refresh animation.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.fromResources(this, R.array.Audio476148_track_types, R.array.Audio476148_track_files);
            needRefresh = playlistExpandable;
         }

         if (Audio476148_PlaylistManager.isExpanding(this)) {
            updateRefreshItem();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Only the current rotation is recorded; nothing in this class reads it afterwards.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 makes applyTheme take its colour from the toolbar theme.
      int color = -1;

      applyTheme(color);

   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Ads are loaded into the content ad layout again once the delayed ad load fires.
      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a metadata fetch still running and drops the item and service references; the service
    * binding itself was already released in onStop.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * A bgColor of -1 means no toolbar colour was found, so the controls row keeps its background;
    * the primary colour is then passed to applyTheme, where -1 again means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
      if (bgColor != -1) {
         toolbarColor = bgColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyTheme(primaryColor);
   }

   /**
    * Picks accentColor from the argument or, for -1, from the toolbar theme attribute; if that
    * attribute is missing, accentColor keeps its previous value. secondaryColor is a contrast
    * colour derived from the accent, used for the shuffle and repeat indicators.
    */
   private void applyTheme(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color =
                    ThemeUtils.readColor(ThemeUtils.themeFor(this, themeResId));
            accentColor = color;
         }
      } else {
         accentColor = color;
      }
      secondaryColor = accentColor;
      int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         secondaryColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeResId), accentColor);
      }

      // Transport buttons and time labels take the accent, while shuffle and repeat start with the
      // secondary colour until their indicator methods tint them by mode.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView =
              (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   @Override
   protected void onUserLeaveHint() { }

   /**
    * The share item is forced into the toolbar, and the refresh item is kept only when needRefresh
    * is set; a refresh requested before the menu existed starts its animation here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareVisible) {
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
         if (progressPending) {
            updateRefreshItem();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Finishes through the parent's three-argument overload with the already inflated menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * opens, so they stay in step with button presses.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
            switch (mode) {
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
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Asks the playlist manager to load the JSON playlist file, passing the maximum file age in
    * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      Intent intent = new Intent(
              "com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.action.LOAD",
              null,
              this,
              Audio476148_PlaylistManager.class
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
              "Audio476148_playlist.json"
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
              maxAgeMillis
      );
      startService(intent);
   }

   /**
    * Hands the current playlist to the manager's static slot before starting SAVE, so the service
    * finds the playlist to write when it runs.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
              "com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.action.SAVE",
              null,
              this,
              Audio476148_PlaylistManager.class
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
              "Audio476148_playlist.json"
      );
      Audio476148_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Items that return false here are also passed to the parent.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = true;
      switch (item.getItemId()) {
         // Always shows the no-current-track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // Saves scroll position and player state first, then asks the manager to rebuild the
         // playlist from resources.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Without a playlist the repeat items are not handled here and fall through to the
         // parent.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               result = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               result = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               result = false;
            }
            break;
         // Prefers the service's current track, using its title unless it equals the no-track text
         // and adding the URI for remote items; otherwise it uses the local current item; if both
         // yield nothing, the app label is shared.
         case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               String serviceTitle = audioService.getTrackTitle();
               if (serviceTitle != null && serviceTitle.length() > 0 &&
                       !serviceTitle.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, serviceTitle);
               }
               AudioItem serviceItem = audioService.getCurrentItem();
               if (serviceItem != null && serviceItem.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText += ' ';
                  }
                  shareText += serviceItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = buildTrackLabel(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
               shareText = getString(
                       R.string.listening_to,
                       AppResources.getLabel(this, themeColor)
               );
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
         }
         // Shuffle items are applied and still reported as unhandled, so the parent sees them too.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(
                       audioService.getStopAction(),
                       null,
                       this,
                       audioService.getClass()
               );
               startService(stopIntent);
            }
            break;
         default:
            result = false;
            break;
      }

      if (!result) {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   /**
    * Coming back to a stopped screen with an expandable playlist: an expanded status triggers a
    * new expansion, and a saved status reloads the file if it is less than one day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio476148_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(24 * 60 * 60 * 1000L);
         }
      }
   }

   /**
    * Binding and receiver registration are guarded by flags so repeated starts never bind or
    * register twice; the receivers use LocalBroadcastManager, so they hear only broadcasts sent
    * inside this process.
    */
   @Override
   protected void onStart() {
      super.onStart();
      streamType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent(
                 "com.ixtavio.pro.pubgringtonesfree.audio.action.START",
                 null,
                 this,
                 AudioService.class
         );
         // The START intent with player type 0 is used only to bind; BIND_AUTO_CREATE creates the
         // service if it is not running.
         intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         // Playback state, now-playing text, position, track change and error broadcasts all go to
         // AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Controls are refreshed immediately and again when the service connection arrives.
      refreshPlayerUi();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * The scroll offset of the info dialog is captured only while it is showing; otherwise the key
    * is absent and a restore reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo &&  trackInfoView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Scroll position and player state are saved on every pause, so refreshPlaylistView can scroll
    * back after recreation.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      configRetained = false;
   }

   /**
    * Releases everything onStart acquired: the playlist is saved unless a save is already running,
    * the sync task is cancelled, both services are unbound and all receivers unregistered.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio476148_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cleared views are looked up again on next use; clearing seekBar also ends the progress
      // loop at its next tick, since progressRunnable checks it.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Writes the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
    * player state and current index, to this activity's private preferences, which are separate
    * from the file getPrefs opens.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (visiblePosition == -1) {
            visiblePosition = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", visiblePosition);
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
    * Named preferences file holding the shuffle and repeat modes.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(
              "com.ixtavio.pro.pubgringtonesfree.AudioActivity",
              MODE_PRIVATE
      );
   }

   /**
    * True only when both a service and a playlist exist and the service's playlist matches this
    * one; most controls act on the service only in that case.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (
              audioService != null
                      &&
                      playlist != null
                      &&
                      playlist.matches(audioService.getPlaylist())
      );
   }

   /**
    * Below API 23 writing system settings needs no runtime grant, so the result is always true
    * there.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // On return from the settings screen, the stored action resumes only if permission is now
      // granted and both pending values are set; otherwise they are reset to -1.
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (!canWriteSettings()) {
            pendingRequestCode = pendingTrackIndex = -1;
         } else {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Stores the action and track, then asks the user; OK opens the system screen for this
    * package's write-settings permission, and any other button or cancelling clears the pending
    * action.
    */
   private void requestWriteSettingsPermission(int id, int position) {
      pendingRequestCode = id;
      pendingTrackIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                       case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
                          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                          break;
                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                          pendingRequestCode = pendingTrackIndex = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = pendingTrackIndex = -1;
                 }
              });
   }

   /**
    * With storage permission granted the sound is set at once; otherwise it is requested, after an
    * explanation dialog when the system says one is due, with the request code later routed to
    * onRequestPermissionsResult.
    */
   private void ensureStoragePermissionThenSet(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
      if (ContextCompat.checkSelfPermission(this, permission)
              != PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(
                 this,
                 permission)) {
            // Explain why the permission is needed before asking for it again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio476148.this,
                                        new String[] { permission },
                                        pendingRequestCode
                                );
                                break;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                pendingRequestCode = pendingTrackIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = pendingTrackIndex = -1;
                       }
                    });
         } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { permission },
                    requestCode
            );
         }
      } else {
         // Permission has already been granted.
         switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_CODE_NOTIFICATION:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_CODE_ALARM:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         // The pending values are cleared only on the immediate path; the request paths clear them
         // when the result arrives.
         pendingRequestCode = pendingTrackIndex = -1;
      }
   }

   /**
    * OK and Cancel share one listener that tells them apart by the button code; dismissing the
    * dialog calls the cancel listener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * A grant for one of the three sound codes sets that sound for the stored track; a denial does
    * nothing. Either way the pending values are cleared.
    */
   @Override
   public void onRequestPermissionsResult(
           int requestCode,
           String[] permissions,
           int[] grantResults) {
      switch (requestCode) {
         case REQUEST_CODE_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_CODE_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_CODE_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = pendingTrackIndex = -1;
   }

   /**
    * The first call creates the adapter with this activity as its three listeners; later calls
    * only swap the playlist. The list then scrolls to the row saved by savePlaybackState, and
    * pending auto-play runs under the same rules as on service connection.
    */
   private void refreshPlaylistView() {
      if (playlistView == null) {
         return;
      }

      if (playlistView.getAdapter() == null) {
         playlistView.setAdapter(new PlaylistAdapter(
                 this,
                 this,
                 this,
                 playlist,
                 R.layout.audio_list_row_audio476148
         ));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays, save it to the JSON file
    * afterwards and broadcast PLAYLIST_EXPANDED; a playlist built with the saved modes is placed
    * in the manager's slot before the service starts.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
              "com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.action.EXPAND",
              null,
              getApplicationContext(),
              Audio476148_PlaylistManager.class
      );
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistKey = "Audio476148/playlist_906522_714185_476148";
      expander.mode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getSavedShuffleMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.owner = getClass().getName();
      Audio476148_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio476148_track_files
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio476148_track_titles
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio476148_track_descriptions
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio476148_track_types
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
              "Audio476148_playlist.json"
      );
      intent.putExtra(
              "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true
      );
      startService(intent);
      updateRefreshItem();
   }

   /**
    * Starts the refresh animation when the menu item exists; otherwise it marks the animation as
    * pending for onCreateOptionsMenu.
    */
   private void updateRefreshItem() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   /**
    * Collapsing the action view ends the animation, and any pending request is dropped.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * Re-finds the seek bar each call. When the service plays this playlist, the bar gets the track
    * duration as its maximum, position and times are filled in, and the polling loop starts if
    * audio is playing; in every other case the controls reset to an idle, disabled state.
    */
   private void refreshPlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               // The service's title replaces the shown one only when no title view is cached, no
               // text was set, or the no-track text is shown, so a title from a now-playing
               // broadcast is not overwritten.
               if (trackTitleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTrackTitle());
               }

               String positionStr = "0:00";
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  positionStr = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText(positionStr);

               String durationStr = "0:00";
               duration = audioService.getDuration();
               if (duration != -1) {
                  durationStr = TimeFormatter.format(duration);
               }

               setTotalTimeText(durationStr);

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000); // repeat every second
               }
            } else {
               seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this playlist, but the elapsed-time
            // text follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar,
                                             int progress,
                                             boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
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
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   // Hands a newly loaded playlist to the audio service, keeping the service's current track.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // When the service holds another instance matching the new playlist, its current track is
      // carried over: the service's index is kept if the new playlist has the same item there,
      // otherwise the item is searched for. For example, a service on index 3 playing X, with X at
      // index 5 in the new playlist, moves the new playlist to 5. A non-matching service playlist
      // is left untouched.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isDebugEnabled();
            if (!servicePlaylist.isSameAs(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(
                       newPlaylist.getItem(index),
                       audioService.getCurrentItem()
               )) {
                  // Look the current item up in the new playlist, first as an item, then by its URI.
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
            // The player state is copied in every case where the service had a playlist, including
            // the same instance.
            newPlaylist.playerState = audioService.getPlayerState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Sets the mode on both the local and the service playlist, shuffling on SHUFFLE, then updates
    * the indicator, saves the mode under "PLAYLIST_MODE" and shows the toast only when a message
    * is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's playlist is shuffled separately only when it is not this same instance.
            if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * SEQUENTIAL shows the plain icon with the secondary tint and SHUFFLE keeps the icon with the
    * accent tint; any other mode is treated like SEQUENTIAL.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicatorView != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
            case SHUFFLE:
               color = accentColor;
               break;
            default:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service and the playlist, then updates the indicator and saves it
    * under "REPEAT_MODE"; menu callers pass no message, so no toast appears.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
    * in tint, secondary for OFF and accent for ALL_TRACKS.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicatorView != null) {
         int color;
         switch (mode) {
            case OFF:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
            case ONE_TRACK:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            case ALL_TRACKS:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(
                       ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            default:
               indicatorView.setImageDrawable(
                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Moves the playlist cursor, then starts the service on that index only when the adapter has an
    * item there and the service is known; the cached title view is cleared so the next update
    * looks it up again.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter =
              (PlaylistAdapter)playlistView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent playIntent = new Intent(
                 audioService.getPlayAction(),
                 null,
                 Audio476148.this,
                 audioService.getClass()
         );
         playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
         startService(playIntent);
         trackTitleView = null;
         // Without a live binding the play intent is also used to bind, and the controls are
         // refreshed later when the connection arrives; a bound service refreshes them at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
         } else {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog is called; the info
    * dialog keeps its view in trackInfoView, and cancelling the progress dialog cancels the fetch
    * and removes the dialog so the next request builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(this.trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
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
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog
                    = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Runs each time a managed dialog is shown: for the progress dialog it starts the metadata
    * fetch for pendingItem, and for the info dialog it fills the fields from the trackInfo values.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO_PROGRESS:
            if (this.pendingItem != null) {
               final AudioItem item = this.pendingItem;
               // Live streams get station info over HTTP, but only when their URI differs from the
               // last one fetched; a repeat of the same stream shows the dialog with empty info
               // instead.
               if (item.source.isLive()) {
                  if (this.isNewHtml(item.uri)) {
                     this.pendingItem = item;
                     HtmlFetchTask task = new HtmlFetchTask(
                             new HtmlFetchTask.ResponseCallback() {
                                // Errors only close the progress dialog, posted through the
                                // handler; no message is shown for live-stream failures.
                                public void onResponseError(int errorId) {
                                   pendingTask = null;
                                   pendingItem = null;
                                   if (handler != null) {
                                      handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                         }
                                      });
                                   }
                                }

                                public void onResponseReady(ShoutcastInfo info) {
                                   // The URI is recorded before showing so the next request for
                                   // the same stream skips the network.
                                   lastHtml = item.uri;
                                   showTrackInfo(item, info);
                                }
                             }
                     );
                     this.pendingTask = task;
                     task.execute(new String[] { item.uri });
                  } else {
                     this.showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  this.pendingItem = item;
                  // Shared callback for local and remote files: an IOException closes the progress
                  // dialog and shows the error text, and received metadata closes it and opens the
                  // info dialog.
                  MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback() {
                     @Override
                     public void onIOException(IOException exception) {
                        pendingTask = null;
                        pendingItem = null;
                        Handler uiHandler = handler;
                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                 String message = getString(R.string.unable_to_get_track_info);
                                 if (exception != null) {
                                    String exceptionMessage = exception.getMessage();
                                    if (exceptionMessage != null
                                            && exceptionMessage.length() > 0) {
                                       message = message + ": " + exceptionMessage;
                                    }
                                 }
                                 Toast.makeText(Audio476148.this, message,
                                         Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }

                     @Override
                     public void onMetadataReceived(String title, String artist, String album, String year, String description) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                 // Without a title tag the item's own title and description
                                 // are shown, with the other fields empty.
                                 if (title != null) {
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoDescription = description;
                                 } else {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                 }
                                 trackInfoShoutcast = "";
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                              }
                           });
                        }
                     }
                  };
                  // Bundled files are opened from the assets, inside the playlist folder when one
                  // is set; for example folder "f" and URI "a.mp3" open "f/a.mp3". Other items are
                  // read from their URI by RemoteMetadataTask.
                  if (item.isLocal()) {
                     AssetMetadataTask task = new AssetMetadataTask(listener);
                     this.pendingTask = task;
                     try {
                        String filename = item.uri;
                        if (playlist != null && playlist.folder != null &&
                                !"".equals(playlist.folder)) {
                           filename = playlist.folder +
                                   "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                     } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;

                        if (this.handler != null) {
                           this.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                              }
                           });
                        }
                     }
                  } else {
                     RemoteMetadataTask task = new RemoteMetadataTask(listener);
                     this.pendingTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            } else {
               // With no item to look up, the progress dialog is removed on a later turn of the
               // handler's loop.
               if (this.handler != null) {
                  this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                     }
                  });
               }
            }
            break;
         case DIALOG_TRACK_INFO:
            // Each optional field shows its heading, divider and text only when its value is
            // non-empty; otherwise all three are hidden. A missing title shows the no-title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
               TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  String text = this.trackInfoTitle;
                  if (text == null || text.length() <= 0) {
                     text = getString(R.string.track_has_no_title);
                  }
                  titleView.setText(text);
               }
               View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistView != null) {
                     artistView.setText(this.trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistView != null) {
                     artistView.setVisibility(View.GONE);
                  }
               }
               View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
               View albumLine = this.trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumView != null) {
                     albumView.setText(this.trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumView != null) {
                     albumView.setVisibility(View.GONE);
                  }
               }
               View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
               View yearLine = this.trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearView != null) {
                     yearView.setText(this.trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearView != null) {
                     yearView.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setText(this.trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionView != null) {
                     descriptionView.setText(this.trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     final ScrollView scroll =
                             (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        // Scrolling waits for a post so it runs after the new text is laid out,
                        // restoring the offset saved with instance state.
                        scroll.post(new Runnable() {
                           @Override
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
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
                  if (descriptionView != null) {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
            }
            break;
      }
   }

   /**
    * True for a non-null URI different from the last fetched one; a null URI is never new.
    */
   private boolean isNewHtml(String html) {
      boolean result = false;
      if (html != null) {
         if (lastHtml == null || !html.equals(lastHtml)) {
            result = true;
         }
      }
      return result;
   }

   /**
    * Clears the fetch state and, on the handler's thread, closes the progress dialog and opens the
    * info dialog. Real Shoutcast info appends the station name after two line separators to the
    * title and builds a block of lines: status, current and total listeners, peak, maximum and
    * bitrate. The empty info object, compared by identity, shows only the title.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               if (info != null && info != ShoutcastInfo.empty()) {
                  String delim = System.getProperty("line.separator");
                  trackInfoTitle = item.title;
                  if (info.getStationName().length() > 0) {
                     trackInfoTitle += delim + delim + info.getStationName();
                  }
                  trackInfoShoutcast =
                          getString(
                                  info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                          )
                  + delim;

                  trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                          info.currentListeners, info.totalListeners)
                  + delim;

                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners)
                          + delim;

                  trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)
                          + delim;

                  trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are always blank for this path; only the item's
               // description is kept.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Refuses when external storage is not mounted, when the item is a live stream, or when a
    * ringtone is requested on a device without telephony, each with its own toast; otherwise
    * SetRingtoneService receives the item, the playlist folder and the sound type.
    */
   private void setAsRingtone(int trackIndex,
                              int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this,
                 this.getString(
                         R.string.unable_to_set_no_external_storage,
                         getRingtoneTypeName(ringtoneType)
                 ),
                 Toast.LENGTH_LONG)
                 .show();
         return;
      }

      AudioItem item = null;
      if (this.playlist != null) {
         // An invalid index leaves item null, which gives the could-not-get-item toast.
         if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
         }
         if (item != null) {
            if (item.source.isLive()) {
               Toast.makeText(
                       this,
                       this.getString(
                               R.string.unable_to_set_live_stream,
                               getRingtoneTypeName(ringtoneType)
                       ),
                       Toast.LENGTH_LONG
               ).show();
            } else {
               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(
                          this,
                          R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG
                  ).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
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
    * Maps the three RingtoneManager types to their display names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String result;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return result;
   }

   /**
    * Empty or null messages show nothing; others replace the text of the single reused Toast.
    */
   private void showToast(String s) {
      if (s != null && s.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /** Cancels a cache sync still running and starts a new one. */
   private void startCacheSync() {
      // The activity is assigned before execute, because doInBackground reads the playlist and
      // services through it.
      if (cacheTask != null) {
         cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Background pass that reconciles the cache service's records with the files on disk and with
    * the service's playback state, row by row, and reports whether any record changed; it stops
    * early when cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio476148 activity;

      @Override
      protected final Object doInBackground(Object[] paramArrayOfParams) {
         // Playlist and service are read once, so the loop works on one snapshot even if the
         // activity's fields change meanwhile.
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;
         boolean changedCache = false;
         if (playlist != null && activity.cacheService != null) {
            boolean cachingEnabled = CacheSettings.isKeepCached();
            boolean autoDownload = CacheSettings.isAutoDownload();
            // With a service present, the row for the service's current track is found by
            // isSameTrack; on another playlist a placeholder from AudioItem.empty() is compared
            // instead.
            if (audioService != null) {
               boolean samePlaylist =
                       playlist.matches(audioService.getPlaylist());
               AudioItem item = null;
               if (samePlaylist) {
                  item = audioService.getCurrentItem();
               } else {
                  item = AudioItem.empty();
               }
               int size = playlist.size();
               for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                  AudioItem playlistItem = playlist.getItem(pos);
                  if (playlistItem != null) {
                     String uri = playlistItem.uri;
                     boolean same = playlistItem.isSameTrack(item);

                     if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.kept) {
                           // A disabled cache makes every file count as missing, so every kept
                           // record is released.
                           boolean exists =
                                   (cachingEnabled && isCachedPath(activity, cacheItem.path));

                           // The file has disappeared, so stop keeping it.
                           if (!exists) {
                              activity.cacheService.setKept(uri, false);
                              changedCache = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean exists =
                                   (cachingEnabled && isCachedPath(activity, cacheItem.path));
                           if (exists) {
                              activity.cacheService.setKept(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changedCache = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued records are queued again for downloadable,
                        // non-live rows; a record still marked PLAYING or STREAMING that is not
                        // the service's current track is set to STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                              activity.cacheService.enqueueDownload(playlistItem.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!samePlaylist || !same)) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changedCache = true;
                        }
                     }

                     // The service's current row gets STREAMING or PLAYING while audio plays and
                     // PAUSED while paused; other player states leave its record unchanged.
                     if (samePlaylist && same) {
                        if (audioService.isPlaying()) {
                           activity.cacheService.setStatus(
                                   uri,
                                   audioService.isStreaming() ?
                                           CacheItem.CacheState.STREAMING :
                                           CacheItem.CacheState.PLAYING
                           );
                           changedCache = true;
                        } else if (audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changedCache = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and no playback states are written.
               int size = playlist.size();
               for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                  AudioItem playlistItem = playlist.getItem(pos);
                  if (playlistItem != null) {
                     String uri = playlistItem.uri;

                     if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.kept) {
                           boolean exists =
                                   (cachingEnabled && isCachedPath(activity, cacheItem.path));

                           // The file has disappeared, so stop keeping it.
                           if (!exists) {
                              activity.cacheService.setKept(uri, false);
                              changedCache = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean exists =
                                   (cachingEnabled && isCachedPath(activity, cacheItem.path));
                           if (exists) {
                              activity.cacheService.setKept(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changedCache = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.cacheService;
         }
         return new Boolean(changedCache);
      }

      /**
       * True only when the cache service is bound, the path is non-empty and the file at the cache
       * service's resolved path exists.
       */
      private boolean isCachedPath(Audio476148 activity, String path) {
         boolean result = false;
         if (activity.cacheService != null && path != null && path.length() > 0) {
            String basePath = activity.cacheService.getCachePath(path);
            if (new File(basePath).exists()) {
               result = true;
            }
         }
         return result;
      }

      @Override
      protected final void onCancelled() { }

      /**
       * Rows are redrawn only when the pass ran to completion and changed at least one record.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changedCache = (Boolean)result;
         if (!isCancelled() && changedCache && activity.playlistView != null) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Updates the controls from service broadcasts, ignoring all of them unless the service is
    * playing this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
            // Every state change restarts the cache sync so row states follow playback.
            startCacheSync();
            String s = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
            intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is missing or not a PlayerState name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
            switch (state) {
               // Preparing shows the new title and the pause button and resets the bar and elapsed
               // time to zero.
               case Preparing:
                  if (audioService != null) {
                     String title = audioService.getTrackTitle();
                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // Stopped resets the bar and time and blanks the title unless it already shows the
               // no-track text.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Playing does a full refresh, which also restarts the position polling.
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               // Paused shows the play button and starts blinking the elapsed time.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
               title = "";
            }
            setTrackTitle(title);
         } else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Adopts playlists delivered by the manager and reacts to its failures.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the local playlist is replaced: the service receives the new
            // playlist only if it has none or its current one matches the old local playlist. For
            // example, a service playing another screen's playlist keeps it.
            boolean serviceUpdated = true;
            if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
               serviceUpdated = false;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist localPlaylist = Audio476148_PlaylistManager.getLoadedPlaylist();
            if (localPlaylist != null) {
               // The loaded playlist replaces the local one with the saved modes, is synced with
               // the service, shown in the list and written back to the file.
               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               savePlaylist();
               if (serviceUpdated) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // The controls are refreshed after the playlist swap, and a service paused on it
               // starts the blink again.
               refreshPlayerUi();

               if (audioService != null && isPlayingCurrentPlaylist()) {
                  if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                     if (blinkHelper != null) {
                        blinkHelper.start();
                     }
                  }
               }
            }
         } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or stale file falls back to rebuilding the playlist from resources.
            expandPlaylist();
         } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as for a loaded playlist, without saving it again; the refresh
            // animation stops even when no playlist was delivered.
            boolean serviceUpdated = true;
            if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
               serviceUpdated = false;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist localPlaylist = Audio476148_PlaylistManager.getLoadedPlaylist();
            if (localPlaylist != null) {
               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               if (serviceUpdated) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.broadcast.ERROR".equals(action)) {
            // valueOf throws on an unknown status string; only ERROR_EXPANDING changes anything,
            // by stopping the refresh animation.
            String result = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
            if (result != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(result);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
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
    * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

}
