/*
 * Runs a screen that lists audio tracks and controls their playback. In onStart it binds to a
 * playback service and a cache service and registers local broadcast receivers; in onStop it
 * releases all of them. The player's state is copied into a seek bar, time labels, play/pause
 * buttons and the list rows. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by a playlist-manager service that reports back by broadcast. Shuffle and
 * repeat modes are kept in shared preferences and applied both to this screen's playlist and to
 * the service's. Each row's context menu can play, pause, cache or share a track, show its
 * metadata, or set it as a ringtone, notification or alarm sound once the needed permissions are
 * granted.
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

import com.ixtavio.pro.pubgringtonesfree.AudioService.PlayerState;
import com.ixtavio.pro.pubgringtonesfree.CacheItem.CacheState;
import com.ixtavio.pro.pubgringtonesfree.Playlist.ExpandMode;
import com.ixtavio.pro.pubgringtonesfree.Playlist.RepeatMode;
import com.ixtavio.pro.pubgringtonesfree.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks for the transport buttons and the row-click and row-context-menu callbacks of
 * PlaylistAdapter, so all user input from the screen and the list comes back to this activity.
 */
public class Audio476143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * -1 means not resolved yet; onCreate replaces it with AppResources.resolveDefault, and the
	 * value is later passed to AppResources.getLabel to build the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Context-menu group of a set-sound request while a permission step is pending (1 ringtone, 2
	 * notification, 3 alarm); -1 means no request is pending. Both this and
	 * requestedPermissionType are reset to -1 once the request is granted, refused or cancelled.
	 */
	private int requestedPermissionSlot = -1;
	/**
	 * Playlist row index that the pending set-sound request applies to; it is passed as the index
	 * argument when the request resumes in onActivityResult or onRequestPermissionsResult.
	 */
	private int requestedPermissionType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast object, created on first use by showToast, so each new message replaces the text
	 * of the same toast rather than creating another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport icons and the text labels; it keeps this starting value until
	 * applyThemeColors resolves a color from the swatch or the toolbar theme.
	 */
	private int colorNormal = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
	 * as a contrast to colorNormal.
	 */
	private int colorActive = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1; it is then painted behind
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	
	/**
	 * True between onServiceConnected and onStop; playTrackAt uses it to choose between binding
	 * again and just refreshing the controls.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set when a bind has been requested, so onStart does not issue a second bindService while the
	 * first is still pending; onStop clears it together with audioServiceBound.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Flipped by each run of the blink runnable; it decides whether that run shows or hides the
	 * current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * These context-menu switches are all true here; each one decides whether its entry is added
	 * to a row's menu and, in onContextItemSelected, whether the choice is acted on.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes the
	 * share item.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Last text passed to setTrackTitleText. It is compared with the no_track string to decide
	 * whether the title may be overwritten, and it is saved in the instance state so a recreated
	 * screen shows the same title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * The three receivers are non-null only while they are registered: onStart creates and
	 * registers any that are null, and onStop unregisters them and sets them back to null so the
	 * next onStart registers fresh ones.
	 */
	private AudioServiceReceiver receiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	
	/**
	 * Created while the activity is built on the main thread, so the runnables that the metadata
	 * callbacks post through it run on the main thread, where dialogs may be shown and removed.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Row to play from the launch intent's "AutoPlayTrack" extra, read only when the activity is
	 * created fresh; -1 means none. It is used up once, by whichever of onServiceConnected or
	 * refreshAdapter runs with both the service and the playlist present.
	 */
	private int autoPlayTrack = -1;
	
	
	/**
	 * Gets the service reference when binding completes, paints the controls, reconciles this
	 * screen's playlist with the service's, and then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        // The binder exposes the service through serviceReference; get() gives the
	        // AudioService instance used by every later call.
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceReference.get();
	        audioServiceBound = true;
	        // Runs before the playlist reconciliation, so the controls first show whatever the
	        // service is already doing; the list is updated further down.
	        bindPlayerState();
	        // Start blinking the time display if this playlist's track is paused
	        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
	        	// Starts the blinking time display when this playlist's track is paused, the same
	        	// signal the Paused broadcast gives.
	        	if (blinkHandler != null) {
	        		blinkHandler.start();
	        	}
	        }
	        // Playlist hand-over: a service with no playlist or an empty one is given this
	        // screen's playlist, without auto-play and from position 0.
	        if (playlist != null && audioService != null) {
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
		        // Now figure out whether we're arriving for the first time, or whether this is a 'coming back' situation
		        // Auto-play starts only when the service is idle, or is paused on another playlist.
		        boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && playlist.matches(audioService.getPlaylist()) == false);
		        // An explicit track from the launch intent comes first; the generic auto-play flag
		        // only starts row 0. Both requests are cleared whether or not playback started, so
		        // auto-play happens at most once. For example, a service paused on this same
		        // playlist gives canAutoPlay false, so a user who returns to the screen is not
		        // restarted.
		        if (autoPlayTrack >= 0) {
		        	if (canAutoPlay) {
		        		playTrackAt(autoPlayTrack);
		        	}
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
		        } else if (autoPlayPending == true) {
		        	if (canAutoPlay) {
		        		playTrackAt(0);
		        	}
		        	autoPlayPending = false;
		        }
	        }
	        // The indicators are redrawn from the stored preferences now that getShuffleMode and
	        // getRepeatMode can also see the service.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared here; audioService keeps its last reference until onDestroy
	        // sets it to null.
	        audioServiceBound = false;
	    }
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
    /**
     * Binds the cache service that tracks download state per track URL. On connect it selects the
     * shared cache file, merges this screen's own cache file into it, in that order, and starts a
     * sync so the list rows show the current cache state.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio476143_cache.dat");
            startCacheSync();
        }
 
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After an unexpected disconnect, the next onStart binds again because
            // cacheServiceBound is false.
            cacheServiceBound = false;
            audioCacheConnectionStatus = null;
        }
    };
	
	 /**
	  * Each call of this runnable flips the current-time label between visible and invisible,
	  * which makes the label blink while a track is paused; hideNowPlayingIndicator stops the
	  * timer and forces the label visible.
	  */
	 private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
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

	 /**
	  * Refreshes the seek bar and the current-time label from the service, then posts itself again
	  * after 1000 ms only while the service reports playing, so the loop ends by itself one tick
	  * after playback stops or pauses. A position of -1 means the service has none, and the label
	  * then shows 0:00. Posting through the seek bar makes each tick run on the UI thread.
	  */
	 private Runnable seekBarUpdater = new Runnable() {
			@Override
		    public void run() {
				if (audioService == null) {
					return;
				}
		    	if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			        	seekBar.setProgress(position);
			        	String timeStr = TimeFormatter.format(position);
			        	setCurrentTimeText(timeStr);
		    		} else {
			        	seekBar.setProgress(position);
		    			setCurrentTimeText("0:00");
		    		}
		        	if (audioService.isPlaying()) {
		        		seekBar.postDelayed(seekBarUpdater, 1000);
		        	}
		        }
		    }
	 };

		/**
		 * Chooses the two tints and applies them to the controls. With primaryColor -1 the color
		 * is read from the toolbar_theme attribute; if that attribute is missing too, colorNormal
		 * keeps its earlier value. Transport icons and text get colorNormal; the shuffle and
		 * repeat indicators get colorActive.
		 */
		private void applyThemeColors(int primaryColor) {
			int themeResId;

			if (primaryColor == -1) {
				themeResId = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
				if (themeResId != 0) {
					primaryColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, themeResId));
					colorNormal = primaryColor;
				}
			} else {
				colorNormal = primaryColor;
			}
			// colorActive starts equal to colorNormal, so without a toolbar theme both indicator
			// states share the normal tint.
			colorActive = colorNormal;
			
			themeResId = ThemeUtils.resolveThemeResId(this, com.ixtavio.pro.pubgringtonesfree.R.attr.toolbar_theme);
			if (themeResId != 0) {
				// With a toolbar theme, the off-state tint becomes a color that contrasts with
				// colorNormal against that theme, so the on and off states of the indicators look
				// different.
				colorActive = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeResId), colorNormal);
			}

			ImageView playImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
			if (playImage != null) {
				playImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView pauseImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
			if (pauseImage != null) {
				pauseImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
			}
			
			TextView trackTitle = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
			if (trackTitle != null) {
				trackTitle.setTextColor(colorNormal);
			}
			
			TextView timeCurrent = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
			if (timeCurrent != null) {
				timeCurrent.setTextColor(colorNormal);
			}
			
			ImageView prevImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
			if (prevImage != null) {
				prevImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView nextImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
			if (nextImage != null) {
				nextImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView shuffleImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
			if (shuffleImage != null) {
				shuffleImage.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView repeatImage = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
			if (repeatImage != null) {
				repeatImage.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
			}
			
			TextView timeTotal = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
			if (timeTotal != null) {
				timeTotal.setTextColor(colorNormal);
			}
		}
	 
	 /**
	  * Copies the service's state into the controls. The seek bar is looked up every time because
	  * onStop sets the cached reference to null. If the service is playing this playlist, the bar
	  * is enabled, sized to the track duration, given the current position, and the one-second
	  * updater is started while playing; otherwise every control is reset to the no-track state.
	  */
	 private void bindPlayerState() {
			seekBar = (SeekBar) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
			if (seekBar != null) {
				if (audioService != null && isPlayingThisPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
						int duration = audioService.getDuration();
						seekBar.setMax(duration);
						// The title is replaced only when no title view is cached, no text has
						// been set, or the placeholder is showing, so other text already in place,
						// such as an error message from the service, is kept.
						if (trackTitleView == null || statusText == null || statusText.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track))) {
							String nowPlayingText = audioService.getTrackTitle();
							setTrackTitleText(nowPlayingText);
						}
		        		int position = audioService.getPosition();
			        	String timeStr;
		        		if (position != -1) {
				        	seekBar.setProgress(position);
				        	timeStr = TimeFormatter.format(position);
		        		} else {
			        		seekBar.setProgress(0);
			        		timeStr = "0:00";
		        		}
			        	setCurrentTimeText(timeStr);
			        	int totalTime = audioService.getDuration();
			        	if (totalTime != -1) {
			        		timeStr = TimeFormatter.format(totalTime);
			        	} else {
			        		timeStr = "0:00";
			        	}
			        	setTotalTimeText(timeStr);
			        	// Only a playing track starts the updater loop; a paused track shows a
			        	// fixed position.
			        	if (audioService.isPlaying()) {
			        		seekBar.postDelayed(seekBarUpdater, 1000);
			        	}
					} else {
						seekBar.setProgress(0);
					}
					// Only user drags seek. Calls to setProgress from the updater or from
					// broadcasts arrive with fromUser false and are ignored, which keeps the
					// service from seeking to where it already is. The playlist is checked again
					// because the service may have switched playlists since this listener was
					// attached.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			            @Override
			            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			            	if (fromUser == false) {
			            		return;
			            	}
			            	if (audioService == null) {
			            		return;
			            	}
			                if (isPlayingThisPlaylist()) {
			                	audioService.seekTo(progress);
			                }
			            	String timeStr = TimeFormatter.format(progress);
			            	setCurrentTimeText(timeStr);
			            }

			            @Override
			            public void onStartTrackingTouch(SeekBar seekBar) {
			            }

			            @Override
			            public void onStopTrackingTouch(SeekBar seekBar) {
			            }
			        });
					// updatePlayPauseButtons checks the playlist match once more before it shows
					// the pause button.
					updatePlayPauseButtons(audioService.isPlaying());
				} else {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					String timeStr = "0:00";
					setCurrentTimeText(timeStr);
		        	setTotalTimeText(timeStr);
					setTrackTitleText(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track));
					hideNowPlayingIndicator();
					// Refreshing the list clears any now-playing marks left on the rows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
	 }
	 
 
	/**
	 * Finds the label on first use and caches it; if the layout has no such view the text is
	 * silently dropped.
	 */
	private void setCurrentTimeText(String nowPlayingText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(nowPlayingText);
		}
	}
	 private void setTotalTimeText(String nowPlayingText) {
			if (totalTimeView == null) {
				totalTimeView = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.time_total);
			}
			if (totalTimeView != null) {
				totalTimeView.setText(nowPlayingText);
			}
		}
	/**
	 * statusText is stored before the view lookup, so the text is remembered and saved in the
	 * instance state even when the title view is missing.
	 */
	private void setTrackTitleText(String nowPlayingText) {
			statusText = nowPlayingText;
			if (trackTitleView == null) {
				trackTitleView = (TextView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.track_title);
			}
			if (trackTitleView != null) {
				trackTitleView.setText(nowPlayingText);
			}
	 }
	 
	 /**
	  * Asks the playlist manager to load the saved JSON file, passing the maximum age in
	  * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	  * PlaylistManagerReceiver, and the second one leads to an expand.
	  */
	 private void startPlaylistLoad(long maxAgeMS) {
			final String action = "com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.LOAD";
			final Intent launchIntent = new Intent(action, null, this, Audio476143_PlaylistManager.class);
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476143_playlist.json");
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
			startService(launchIntent);
		}
	 
	 /**
	  * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
	  * it afterwards. The starting playlist is built with the stored shuffle and repeat modes and
	  * handed over through the manager's static setter before the service starts. The result
	  * arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and both stop the
	  * refresh animation started here.
	  */
	 private void startPlaylistExpand() {
			final String action = "com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.EXPAND";
			final Intent launchIntent = new Intent(action, null, getApplicationContext(), Audio476143_PlaylistManager.class);
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.playlistKey = "Audio476143/playlist_906522_714185_476143";
			expander.mode = ExpandMode.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			expander.owner = getClass().getName();
			Audio476143_PlaylistManager.setCurrentPlaylist(expander.build());
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_files);
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_titles);
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_descriptions);
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_types);
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476143_playlist.json");
			launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(launchIntent);
			startRefreshAnimation();
		}
	 
	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		// Only one sync runs at a time; a newer state change supersedes an older scan.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task is created each time because an AsyncTask instance can be executed only once.
		cacheSyncTask = new CacheSyncTask();
		// The activity reference must be set before execute, because doInBackground reads the
		// playlist and both services through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	 /**
	  * Brings the cache service's per-URL records in line with the keep-cached preference, the
	  * presence of the cached files and the player's state. It returns whether any record changed,
	  * so that onPostExecute refreshes the list only when needed.
	  */
	 final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
			/**
			 * Set by startCacheSync before execute; the task reads this activity's fields from its
			 * background thread.
			 */
			Audio476143 activity;
			@Override
			protected final Boolean doInBackground(Void ... unused) {
				// Both references are read once when the run starts, so a playlist or service
				// assigned later on the UI thread is not seen by this run.
				Playlist playlist = activity.playlist;
				AudioService audioService = activity.audioService;
				boolean didChange = false;
				if (playlist != null && activity.audioCacheService != null) {
					// Both preferences are read once per run, so a preference change takes effect
					// on the next sync.
					final boolean keepDownloaded = CacheSettings.isKeepCached();
					final boolean activeQueue = CacheSettings.isAutoDownload();
					// With the player service bound, the scan also corrects the playing, streaming
					// and paused statuses; without it, only the kept flags and the downloaded
					// state are reconciled.
					if (audioService != null) {
						// player is active, so cache status is kept in sync with its current item
						boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
						// When the service is on another playlist, AudioItem.empty() is compared
						// instead of the service's current item.
						AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
						int itemCount = playlist.size();
						// The loop also stops as soon as the task is cancelled, so a superseded
						// sync gives up early.
						for (int i = 0; i < itemCount && !isCancelled(); i++) {
							AudioItem item = playlist.getItem(i);
							if (item == null) {
								continue;
							}
							String url = item.uri;
							boolean isMatch = item.isSameTrack(currentItem);
							// Untracked URLs skip the keep and queue rules but can still be marked
							// as the playing row further down.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A kept entry stays kept only while the preference is on and its
								// file still exists; for example, with the preference off, a kept
								// entry whose file is present is still unpinned.
								if (cacheItem.kept) {
									if ((keepDownloaded && activity.isCacheFilePresent(cacheItem.path)) == false) {
										// File is not kept any more, so unpin it
										activity.audioCacheService.setKept(url, false);
										didChange = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A downloaded entry that is not yet kept is pinned when the
									// preference is on and the file exists, and is otherwise reset
									// to NONE; either way the record changes.
									if (keepDownloaded && activity.isCacheFilePresent(cacheItem.path)) {
										// only keep if pref is enabled
										activity.audioCacheService.setKept(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}
									didChange = true;
								}
								// The state is read from the same cacheItem object fetched above,
								// so changes made through setKept or setStatus in this pass may
								// not be reflected here.
								CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries are handed to the download
								// queue again, except live sources and items that are not
								// downloadable.
								if (activeQueue && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										// Queuing a download does not set didChange, so it alone
										// does not refresh the list.
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (playlistsMatch == false || isMatch == false)) {
									// No longer playing but cache item thinks it is
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									// A row still marked playing or streaming that is not the
									// service's current track on this playlist is set back to
									// STOPPED.
									didChange = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other player state its status is left as it is.
							if (playlistsMatch && isMatch) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.PLAYING);
									}
									didChange = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					} else {
						// Same keep rules as above without a player: untracked URLs and entries
						// that are neither kept nor downloaded are skipped, and every other case
						// changes a record.
						int itemCount = playlist.size();
						for (int i = 0; i < itemCount && !isCancelled(); i++) {
							AudioItem item = playlist.getItem(i);
							if (item == null) {
								continue;
							}
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url) == false) {
								continue;
							}
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A kept entry whose preference is on and whose file exists needs no
							// change; every other kept entry is unpinned.
							if (cacheItem.kept) {
								if (keepDownloaded && activity.isCacheFilePresent(cacheItem.path)) {
									continue;
								}
								activity.audioCacheService.setKept(url, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (keepDownloaded && activity.isCacheFilePresent(cacheItem.path)) {
									// only keep if pref is enabled
									activity.audioCacheService.setKept(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheState.NONE);
								}
							}
							// Reached for an unpinned entry, a newly pinned entry, or an entry
							// reset to NONE.
							didChange = true;
						}
					}
				}
				// False when there was no playlist or no cache service, since nothing was
				// examined.
				return Boolean.valueOf(didChange);
			}
			
			/**
			 * Nothing to undo on cancel: each record change was already applied through the cache
			 * service.
			 */
			@Override
			protected final void onCancelled() {
				
			}
			
			@Override
			protected final void onPostExecute(Boolean result) {
				// A cancelled run must not refresh the list, because a newer sync owns the result.
				if (isCancelled() == false) {
					boolean didChange = result.booleanValue() == true;
					if (didChange && activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			
		}
	 
	// For background sync
	private CacheSyncTask cacheSyncTask = null;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheHelper audioCacheConnectionStatus;
	
	/**
	 * Builds the "listening to" text for an item: the title, then album, artist and year in
	 * brackets as far as they are present, then the URI for remote items. For example, title
	 * "Intro", album "Live", artist "Band" and no year give "Intro (Live, Band)". With no title
	 * the URI alone is used, and a null item gives an empty inner text, which is still formatted
	 * through the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title, album = item.album, artist = item.artist, year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = title + " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				} else {
					trackTitle = title;
				}
				// Remote items get their URI appended after a space so the shared text includes
				// the link.
				if (item.isRemote()) {
	            	if (trackTitle.length() > 0) {
	            		trackTitle += " ";
	            	}
	    			trackTitle += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
    	return getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, trackTitle );
	}
	
	/**
	 * Does nothing and does not call super, so the base class's leave-hint behaviour does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Hook that the base activity calls to inflate the layout; audio_main provides the list, the
	 * stub for the music controls and the ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_main);
	}
	
	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A toolbarColor of -1 means no color, and the controls keep their background. swatchColor
	 * goes to applyThemeColors, where -1 again means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
    protected String getActivityTitleForAnalytics() {
    	// Reads the localized activity title, the same string used for the toolbar in onCreate.
    	String title = getString(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476143_activity_title);
    	return title;
    }
    
    /**
     * Lower-cases the activity type and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getTrackAnalyticsName() {
    	String activityType = "Audio";
    	String trackName = activityType.toLowerCase() + "_event";
    	return trackName;
    }

	/**
	 * SHUFFLE keeps the current drawable and uses the normal tint; SEQUENTIAL and any other mode
	 * reset the shuffle drawable and use the off-state tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
		if (imageView != null) {
			int resId = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_shuffle_black_24dp;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(resId));
				imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(resId));
				imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon with the normal tint, ALL_TRACKS uses the plain
	 * repeat icon with the normal tint, and OFF or any other mode uses the plain icon with the
	 * off-state tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
		if (imageView != null) {
			int resId = com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_black_24dp;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(resId));
				imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(resId));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, com.ixtavio.pro.pubgringtonesfree.R.attr.colorPrimary));
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(resId));
				imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A named preferences file shared by every activity that opens the same name, so shuffle and
	 * repeat modes carry across audio screens. The per-activity getPreferences file holds only
	 * this screen's list position and playlist state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored mode, defaulting to SEQUENTIAL. ShuffleMode.valueOf either returns a constant or
	 * throws IllegalArgumentException for an unknown stored name, so the fallback to the playlist,
	 * then the service, then SEQUENTIAL runs only when prefs is null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; the fallback chain
	 * runs only when prefs is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	/**
	 * Saves the first fully visible row, the playlist's player state and its current index to this
	 * activity's own preferences; refreshAdapter scrolls back to the saved row. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaylistState() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// row 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the screen
					// goes further in pausing or refreshing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up and wired, the
	 * saved state is restored before the auto-play decision, and the playlist source is chosen
	 * last. That source is either an asynchronous load through the manager or a synchronous build
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingTrackInfo = false;
		boolean trackInfoGenerating = false;

		setToolbarTitle(com.ixtavio.pro.pubgringtonesfree.R.string.Audio476143_activity_title);

		// The ViewStub is replaced by the music_controls layout. Setting the inflated id to NO_ID
		// makes the inflated root keep the id given in its own layout. If inflation gives no view,
		// the stub is hidden.
		ViewStub musicControlsContainer = (ViewStub) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.music_controls);
		if (musicControlsContainer != null) {
			musicControlsContainer.setLayoutResource(com.ixtavio.pro.pubgringtonesfree.R.layout.music_controls);
			musicControlsContainer.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsContainer.inflate();
			if (inflatedView == null) { musicControlsContainer.setVisibility(View.GONE); };
		}
		
		// The buttons are cached for updatePlayPauseButtons; this activity is the click listener
		// for play, pause, previous, next, shuffle and repeat.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// setHasFixedSize tells RecyclerView that content changes do not change the view's own
		// size, so updates skip a full relayout.
		recyclerView = (RecyclerView) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = AppResources.resolveDefault(this);
		}
		
		// While this screen is in front, the volume keys change the music stream instead of the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A restored state carries the track-info dialog fields and the refresh flags. A saved
		// pending item means a metadata fetch was under way, which marks trackInfoGenerating and
		// forces a playlist load with maximum age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			this.pendingContextItem = trackInfoItem;
			if (trackInfoItem != null) {
				trackInfoGenerating = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// A restored progressRunning makes onCreateOptionsMenu restart the refresh animation
			// once the refresh item exists again.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean goAutoPlay = false;
		Intent callIntent = getIntent();
		boolean fromNotification = false;
		if (callIntent != null) {
			// Read only on fresh creation, so a rotation or other recreation does not play the
			// track again.
			autoPlayTrack = savedInstanceState == null ? callIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = callIntent.getBooleanExtra("fromNotification", false);
        }

		// Auto-play is requested only on a fresh launch that did not come from the playback
		// notification. For example, opening the screen from the notification leaves the current
		// track alone.
		if (savedInstanceState == null && fromNotification == false) {
			goAutoPlay = true;
		}
		this.autoPlayPending = goAutoPlay;
		// When the manager is idle, the boolean from Playlist.fromResources chooses the path. When
		// true, the saved playlist is loaded through the manager with a maximum age of 0 while a
		// track-info dialog is involved and 86,400,000 ms (one day) otherwise. When false, the
		// playlist is built here at once and the adapter is filled immediately.
		if (Audio476143_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.fromResources(this,	com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_types, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(showingTrackInfo || trackInfoGenerating ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio476143/playlist_906522_714185_476143";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_files, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_titles, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_descriptions, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_types);
				trackExpander.mode = ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.owner = getClass().getName();
				this.playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy its result arrives by broadcast. refreshNeeded is
			// recomputed only on fresh creation, because a recreated screen has already restored
			// it, and a running expand restarts the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.fromResources(this,	com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_types, com.ixtavio.pro.pubgringtonesfree.R.array.Audio476143_track_files);
				this.refreshNeeded = playlistExpandable;
			}
			if (Audio476143_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		AdManager.loadInto(this, (LinearLayout) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout));
		final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// The first tinting falls back to the toolbar theme; onToolbarSwatchReady may tint the
		// controls again once a swatch is known.
		applyThemeColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from the activity_000_classes resource array.
		String[] cls = getResources().getStringArray(com.ixtavio.pro.pubgringtonesfree.R.array.activity_000_classes);
		return cls;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		// The ad is loaded into the same container used in onCreate.
		AdManager.loadInto(this, (LinearLayout) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.contentAdLayout));
    }
	
	/**
	 * If the refresh item does not exist yet, progressRunning is recorded so onCreateOptionsMenu
	 * starts the animation later; otherwise the action view is expanded now and the flag is
	 * cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}
	
	/**
	 * Always clears progressRunning, so a menu created afterwards does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
	/**
	 * Non-null only while the refresh item is part of the options menu; the start and stop methods
	 * fall back to the progressRunning flag when it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the menu item existed; it is also saved
	 * in the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true when the playlist
	 * comes through the playlist manager.
	 */
	private boolean refreshNeeded;

	/**
	 * Stops the blink and makes the label visible, so playback or a stop never leaves the time
	 * hidden half-way through a blink.
	 */
	private void hideNowPlayingIndicator() {
		if (blinkHandler == null) {
			return;
		}
		if (currentTimeView == null) {
			return;
		}
		blinkHandler.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Negative indexes are ignored; any other index is played through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getTrackAnalyticsName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id for the row index; onContextItemSelected decodes both. The ringtone
	 * entry needs a device with telephony, and a row without an item gets a generic header and no
	 * info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || playlist.isValidIndex(index) == false) {
			return;
		}
		AudioItem item = null;
		item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_title);
		}
		if (contextRingtoneEnabled && isPhoneCapable()) {
			menu.add(1, index, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_ringtone);
		}
		if (contextNotificationEnabled) {
			menu.add(2, index, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_notification_sound);
		}
		if (contextAlarmEnabled) {
			menu.add(3, index, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_alarm_sound);
		}
		if (this.contextShareEnabled) {
			menu.add(4, index, 0, com.ixtavio.pro.pubgringtonesfree.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play hands the whole playlist to the service and starts at its current index, or 0 when
	 * there is none. Previous and next go through the service only while it plays this playlist;
	 * otherwise they move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == com.ixtavio.pro.pubgringtonesfree.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getTrackAnalyticsName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, while repeat cycles OFF → ONE_TRACK →
			// ALL_TRACKS → OFF, each step with a toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(com.ixtavio.pro.pubgringtonesfree.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.ixtavio.pro.pubgringtonesfree.R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(com.ixtavio.pro.pubgringtonesfree.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes a context-menu choice: the item id carries the row index and the group id the
	 * action. An id of -1 and any unknown group go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = null;
		int index = -1;
		int groupId = -1;
		Intent intent = null;
		String type = "text/plain";
		
		index = item.getItemId();
        if (index == -1) {
        	return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        switch (groupId) {
	        // Group 19 deletes the track's cached file, directly through the bound cache service
	        // or by a DELETE intent when the service is not bound.
	        case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
	        // Group 18 resets the stored progress to 0. If the row is the service's current track
	        // on this playlist, playback also seeks to 0.
	        case 18:
				if (audioService != null && playlist != null) {
					boolean isPlaylistElement = playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex();
					boolean needsRefresh = false;
					if (isPlaylistElement) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						needsRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							needsRefresh = true;
						}
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
					   		adapter.notifyDataSetChanged();
					   		return true;
						}
					}
				}
				break;
			// Group 17 stops playback, but only when the row is the service's current track on
			// this playlist; otherwise it falls through to the final return.
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaylistElement = playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex();
					if (isPlaylistElement) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			// Group 16 pauses under the same current-track condition as the stop action.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlaylistElement = playlist.matches(audioService.getPlaylist()) && index == playlist.getCurrentIndex();
					if (isPlaylistElement) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
			case 15: // play the selected track
				playTrackAt(index);
				getTrackAnalyticsName();
				getActivityTitleForAnalytics();
				return true;
			// Group 13 cancels a running download; without a bound cache service nothing is sent.
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Group 12 queues a download without auto-play, skipping live sources and items that
			// cannot be downloaded, either through the bound service or by a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLive() == false) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			// Group 11 downloads and then plays: a PLAY intent for this row is wrapped in a
			// PendingIntent and given to the cache service to fire after the download. A second
			// PendingIntent, carried in the play intent, reloads this playlist's file.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLive() == false) {
						// Both PendingIntents get fresh request codes from IdGenerator, so
						// PendingIntent matching does not merge them with each other or with
						// earlier requests.
						int requestCode = IdGenerator.next();
						Playlist requestPlaylist = playlist; 
						String requestTitle = audioItem.title; 
						String playerIntentScheme = "com.ixtavio.pro.pubgringtonesfree.audio.action";
						Intent playIntent = new Intent(playerIntentScheme + ".PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
						if (requestPlaylist != null) {
							playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", requestPlaylist.id);
						}
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476143_PlaylistManager.getPackagePrefix());
						if (requestTitle != null && requestTitle.isEmpty() == false) {
							playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", requestTitle);
						}
						Intent loadPlaylistIntent = Audio476143_PlaylistManager.loadIntent(this, "Audio476143_playlist.json");
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getTrackAnalyticsName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Group 6 remembers the item and opens progress dialog 3; onPrepareDialog then starts
			// the metadata fetch for pendingContextItem.
			case 6: // Track info
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingContextItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Group 4 shares the row's "listening to" text as plain text; an empty text is
			// replaced by one built from the app label.
			case 4: // Share
			if (this.contextShareEnabled) {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String trackTitle = getListeningToText(audioItem);
						if (trackTitle.length() == 0) {
							trackTitle = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType(type);
						intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					} else {
						Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
                break;
            // The three set-sound groups share one flow. Once the system write-settings permission
            // is granted the storage step follows, otherwise that permission is asked for first.
            // The group is passed as the type and the row as the index.
            case 3: // Alarm
            	if (contextAlarmEnabled) {
	                if (canWriteSettings()) {
						requestStoragePermissionForSet(3, index);
					} else {	                	
		                requestWriteSettingsForSet(3, index);
					}
	                return true;
            	}
                break;
            case 2: // Notification sound
            	if (contextNotificationEnabled) {
	                if (canWriteSettings()) {
						requestStoragePermissionForSet(2, index);
					} else {	                	
		                requestWriteSettingsForSet(2, index);
					}
	                return true;
            	}
                break;
            case 1: // Ringtone
            	if (contextRingtoneEnabled) {
	                if (canWriteSettings()) {
						requestStoragePermissionForSet(1, index);
					} else {	                	
		                requestWriteSettingsForSet(1, index);
					}
	                return true;
            	}
                break;
        	// Unknown groups go to the base class; every case that only breaks ends with the true
        	// returned below.
        	default:
        		return super.onContextItemSelected(item);
        }
        return true;
	}

	/**
	 * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager also counts as capable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneCapable = false;
			}
		}
		return phoneCapable;
	}
		
	/**
	 * Handles the playback service's local broadcasts. Every action is ignored unless the service
	 * is playing this screen's playlist, so events for another screen's playlist never change this
	 * one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			String nowPlayingText;
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
				// Each state change starts a new cache sync, so the row badges follow the player.
				startCacheSync();
				String stateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
	            intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlayerState constant; valueOf throws
				// otherwise.
				PlayerState playerState = PlayerState.valueOf(stateName);
				switch (playerState) {
	                // Preparing shows the new title and the pause button and resets the position
	                // to 0:00.
	                case Preparing:
	                	if (audioService != null) {
	                		nowPlayingText = audioService.getTrackTitle();
	                		setTrackTitleText(nowPlayingText);
	                	}
	                	updatePlayPauseButtons(true);
	                	hideNowPlayingIndicator();
	                	if (seekBar != null) {
	                		seekBar.setProgress(0);
	                	}
	                	setCurrentTimeText("0:00");
	                	break;
	                	
	                // Stopped resets the time display and clears the title, unless the no-track
	                // placeholder is already shown.
	                case Stopped:
	                	resetTimeDisplay();
	                	updatePlayPauseButtons(false);
	                	hideNowPlayingIndicator();
	                	String nullText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
	                	if (statusText != null && statusText.equals(nullText) == false) {
	                		setTrackTitleText("");
	                	}
	                	break;
	                	
	                // Playing needs a full rebind to pick up the new duration and start the
	                // one-second updater.
	                case Playing:
	                	bindPlayerState();
	                	updatePlayPauseButtons(true);
	                	hideNowPlayingIndicator();
	                	break;
	                	
	                // Paused only swaps the buttons and starts the blink; the position stays where
	                // it was.
	                case Paused:
	                	updatePlayPauseButtons(false);
	                	if (blinkHandler != null) {
	                		blinkHandler.start();
	                	}
	                	break;

	                default:
	                	break;
				}
    			// The list is redrawn after every state change so the now-playing mark follows the
    			// player.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    	    		adapter.notifyDataSetChanged();
    			}

			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeStr = TimeFormatter.format(position);
					setCurrentTimeText(timeStr);
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the placeholder. Non-empty text is blanked while the service is
				// stopped and the title is not the placeholder, so a stopped player does not leave
				// a stale title on screen.
				String nowPlaying = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
				} else {
					String nullText = getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track);
					if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
	                	if (statusText != null && statusText.equals(nullText) == false) {
	                		nowPlaying = "";
	                	}
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
	            // The error message replaces the title; a broadcast without a message leaves the
	            // title as it is.
	            String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	 * Registered in onStart for the two SetRingtoneService results; neither action changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Maps ringtone type codes to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Callers
	 * turn the alarm menu group 3 into type 4 first; any other code throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case 1:
			resId = com.ixtavio.pro.pubgringtonesfree.R.string.ringtone;
			break;
		case 2:
			resId = com.ixtavio.pro.pubgringtonesfree.R.string.notification_sound;
			break;
		case 4:
			resId = com.ixtavio.pro.pubgringtonesfree.R.string.alarm_sound;
			break;
			default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Handles the playlist manager's broadcasts for this screen. Loaded and expanded playlists
	 * replace the current one, take the stored modes, inherit the service's position, and are
	 * pushed to the list and, when the service is on this playlist, to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist. A missing service counts as switching, which keeps the null
				// service from being used below.
				boolean switchingPlaylists = audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio476143_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateFromPlaylistInline(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again after the service's position and state have
					// been merged into it.
					savePlaylistToFile();
					if (switchingPlaylists == false) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					bindPlayerState();
					// Start blinking the time display if this playlist's track is paused
			        if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
			        	if (blinkHandler != null) {
			        		blinkHandler.start();
			        	}
			        }
				}
				
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
				
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, but without saving here, since the
				// expand request already asked the manager to save afterwards.
				boolean switchingPlaylists = audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio476143_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateFromPlaylistInline(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (switchingPlaylists == false) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
				
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name. Only an expand failure stops the
				// refresh animation; save and load errors leave the screen unchanged.
				String pmStatusName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (pmStatusName != null) {
					PlaylistStatus pmStatus = PlaylistStatus.valueOf(pmStatusName);
					switch (pmStatus) {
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
	
	private boolean isPlayingThisPlaylist() {
		// Guard used by most UI updates; false whenever the service or the playlist is missing, or
		// when the service holds a playlist that does not match this one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isCacheFilePresent(String fileName) {
		// Null or empty names count as absent; the file path is resolved by the cache service, so
		// the check needs a bound cache service.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	private void updateFromPlaylistInline(Playlist newPlaylist) {
		// Only when the service's playlist is a different object from this screen's is the current
		// track looked for in the new list. The service's index is reused if the same item sits
		// there; otherwise the item is searched by identity, then by URI. For example, index 3 in
		// the service whose item now sits at row 5 of the new list gives index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (servicePlaylist.isSameAs(playlist) == false) {
					if (servicePlaylist.matches(newPlaylist) == false) {
						// A new list that does not match the service's playlist is left alone and
						// not given to the service.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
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
				// The player state is copied even when no index was mapped, so saving the playlist
				// keeps the current state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks the seek bar up again when needed, because onStop sets the cached reference to null.
	 */
	private void resetTimeDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Hands the current playlist to the manager through its static setter, then starts SAVE for
	 * this screen's file; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylistToFile() {
		final String action = "com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.SAVE";
		final Intent launchIntent = new Intent(action, null, this, Audio476143_PlaylistManager.class);
		launchIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476143_playlist.json");
		Audio476143_PlaylistManager.setCurrentPlaylist(playlist);
		startService(launchIntent);
	}

	/**
	 * The pause button shows only when playing was requested and the service is on this playlist.
	 * For example, true while the service plays another screen's playlist still shows the play
	 * button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false; 
		if (isPlaying == true) {
			playing = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the playlist's current index first so the list and the service agree, then starts the
	 * service with a PLAY intent for that index. Nothing is sent when the adapter has no item
	 * there or no service is bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.startPosition = 0;
	    	audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes bindPlayerState write the new track's title,
			// because its title check passes when trackTitleView is null.
			trackTitleView = null;
			if (audioServiceBound == false) {
	    		audioServiceBinding = true;
		        // The PLAY intent doubles as the bind intent when the service is not bound yet;
		        // onServiceConnected then paints the controls.
		        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindPlayerState();
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState. With both the playlist and the service present it applies the
	 * same one-time auto-play rules as onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.ixtavio.pro.pubgringtonesfree.R.layout.audio_list_row_audio476143));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null) {
			return;
		}
    	if (autoPlayTrack >= 0) {
    		boolean differentPlaylist = playlist.matches(audioService.getPlaylist()) == false;
    		// Auto-play starts only when the service is stopped, or is paused on another
    		// playlist. A paused track of this same playlist is left paused. Both auto-play
    		// requests are cleared either way, so they act at most once.
    		if (!audioService.isActive() || (audioService.isPaused() && differentPlaylist)) {
    			// This runs when the playlist arrives after the service has connected; the earlier
    			// of the two arrivals leaves the request for the later one.
    			playTrackAt(autoPlayTrack);
    		}
    		autoPlayTrack = -1;
    		autoPlayPending = false;
    	} else if (autoPlayPending == true) {
        	// Figure out whether we're arriving for the first time, or whether this is a 'coming back' situation
    		boolean differentPlaylist = playlist.matches(audioService.getPlaylist()) == false;
    		if (!audioService.isActive() || (audioService.isPaused() && differentPlaylist)) {
    			playTrackAt(0);
    		}
    		autoPlayPending = false;
    	}
    }
	
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * True when the playlist comes through the playlist manager; it drives the reload in
	 * onRestart, the save in onStop and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Broadcasts stay inside this app's process; the instance is taken in onCreate, before onStart
	 * registers the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onRestart() {
		// Only playlists from the manager are refreshed here: an expanded one is expanded again,
		// and a saved one is reloaded if younger than one day (86,400,000 ms). Ads resume only on
		// this path.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio476143_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 50 is the write-settings screen. The permission is checked again with
    	// canWriteSettings instead of relying on resultCode; when granted, the stored group and
    	// row continue to the storage step, otherwise the request is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (requestedPermissionSlot != -1 && requestedPermissionType != -1) {
    				requestStoragePermissionForSet(requestedPermissionSlot, requestedPermissionType);
    			}
    		} else {
    			requestedPermissionSlot = -1;
    			requestedPermissionType = -1;
    		}
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	           		setRingtoneFromItem(requestedPermissionType, 1);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	           		setRingtoneFromItem(requestedPermissionType, 2);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	           		setRingtoneFromItem(requestedPermissionType, 4);
	            }
	            break;
	        }
	        
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
		requestedPermissionSlot = -1;
		requestedPermissionType = -1;
	}
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		if (pendingContextItem != null) {
			outState.putParcelable("GettingTrackInfo",	pendingContextItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playlist state are saved each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onStart() {
		// Binding with BIND_AUTO_CREATE creates the services if needed. The controls are painted
		// at the end with whatever is known; with no service yet they show the reset state until
		// onServiceConnected paints them again.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (audioServiceBound == false && audioServiceBinding == false) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    receiver = new AudioServiceReceiver();
		    if (receiver != null) {
			    localBroadcastManager.registerReceiver(receiver, filter);
		    }
		}
	    
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
	    }
	    bindPlayerState();
	}

	@Override
	protected void onStop() {
		// Order: save the manager's playlist unless the manager is busy, cancel the cache sync,
		// unbind both services, unregister the receivers, and drop cached views so the next start
		// looks them up again.
		super.onStop();
		if (playlistExpandable == true && Audio476143_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound == true) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
		}
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view and seek bar are dropped so bindPlayerState and resetTimeDisplay find
		// fresh views after a restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A metadata fetch still running is cancelled so its callback does not reach a destroyed
		// screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingContextItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The type argument is the playlist row and ringtoneType is 1, 2 or 4. External storage must
	 * be mounted, the row valid and not a live stream, and a ringtone needs telephony; each
	 * failure shows a toast. Then SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setRingtoneFromItem(int type, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
	    		final AudioItem item = playlist.isValidIndex(type) == false ? null : playlist.getItem(type);
	    		if (item != null) {
	    			// Live streams cannot be set as a ringtone
	    			if (item.source.isLive() == true) {
			    		Toast.makeText(this, getString(com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			    		return;
	    			}
	    			if (isPhoneCapable() == false && ringtoneType == 1) {
	    	    		Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    	    		return;
	    			}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	    	} else {
				Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    } else {
            String errorMsgLocalized = getString(com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType));
    		Toast.makeText(this, errorMsgLocalized, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Stores the group and row, then checks the storage permission. If it is missing, the user
	 * gets a rationale dialog or a direct request, with the group as request code, and the flow
	 * resumes in onRequestPermissionsResult. If it is granted, the group is mapped to a ringtone
	 * type (3 becomes 4) and the sound is set at once.
	 */
	private void requestStoragePermissionForSet(final int type, int index) {
		this.requestedPermissionSlot = type;
		this.requestedPermissionType = index;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				int messageResId = com.ixtavio.pro.pubgringtonesfree.R.string.file_save_permission_request;
				String message = getString(messageResId);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored group is the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio476143.this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedPermissionSlot);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:		
								requestedPermissionSlot = -1;
								requestedPermissionType = -1;
								break;
							}								
						}
					}, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									requestedPermissionSlot = -1;
									requestedPermissionType = -1;
								}
							});
			} else {
				ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		switch (type) {
		case 1:
       		setRingtoneFromItem(index, 1);
			break;
		case 2:
       		setRingtoneFromItem(index, 2);
			break;
		case 3:
       		setRingtoneFromItem(index, 4);
			break;
		default:
			break;
		}
		this.requestedPermissionSlot = -1;
		this.requestedPermissionType = -1;
	}
	
	/**
	 * Stores the group and row and asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, and the flow continues in onActivityResult.
	 * Cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsForSet(final int type, int index) {
		this.requestedPermissionSlot = type;
		this.requestedPermissionType = index;
		int messageResId = com.ixtavio.pro.pubgringtonesfree.R.string.write_settings_permission_request;
		String message = getString(messageResId);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						int permissionRequestCode = 50;
		                Intent requestWriteSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                requestWriteSettingsIntent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
		                startActivityForResult(requestWriteSettingsIntent, permissionRequestCode);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:		
						requestedPermissionSlot = -1;
						requestedPermissionType = -1;
						break;
					}								
				}
			}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							requestedPermissionSlot = -1;
							requestedPermissionType = -1;
						}
					});
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canSet = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSet = Settings.System.canWrite(this);
		}
		return canSet;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	int itemId = item.getItemId();
    	if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.stop) {
	    	if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
    	} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on) {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
		} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off) {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.refresh) {
			// The list position is saved before the expand, so refreshAdapter can scroll back to
			// it when the new playlist arrives.
			savePlaylistState();
			startPlaylistExpand();
			getTrackAnalyticsName();
			getActivityTitleForAnalytics();
			handled = true;
    	} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.goto_current_track) {
    		// This entry always shows the no_current_track toast.
    		Toast.makeText(this, com.ixtavio.pro.pubgringtonesfree.R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    	} else if (itemId == com.ixtavio.pro.pubgringtonesfree.R.id.share) {
    		// Share text comes from the service's track title, plus the URL for a remote item,
    		// when the service has a track. Otherwise it comes from this playlist's current item,
    		// and as a last resort from the app label.
    		String nowPlaying = "";
    		if (audioService != null && audioService.hasTrack()) {
    			String nowPlayingText = audioService.getTrackTitle();
    			if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(com.ixtavio.pro.pubgringtonesfree.R.string.no_track)) == false) {
    				nowPlaying = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, nowPlayingText);
    			}

        		AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.isRemote()) {
					String trackUrl = shareItem.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += trackUrl;
				}
    		} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem shareItem = playlist.getCurrentItem();
					nowPlaying = getListeningToText(shareItem);
				}
    		}
    		if (nowPlaying.length() == 0) {
    			nowPlaying = getString(com.ixtavio.pro.pubgringtonesfree.R.string.listening_to, AppResources.getLabel(this, accentColor));
    		}

    		Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
    		handled = true;
        }

    	if (handled == false) {
    		boolean result = super.onOptionsItemSelected(item);
	        return result;
    	}
    	return true;
    }

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's, stores it and shows
	 * the message if one is given. The service's playlist is shuffled only when it is a different
	 * object, so a shared playlist is not shuffled twice.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String mesg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist musicPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (musicPlaylist != null) {
			musicPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !musicPlaylist.isSameAs(playlist)) {
					musicPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (mesg != null && mesg.length() > 0) {
			showToast(mesg);
		}
	}

	/**
	 * Applies the repeat mode to the service and to this screen's playlist, redraws the indicator,
	 * stores the mode, and shows the message if one is given; the options menu passes null, so it
	 * stays silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String mesg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (mesg != null && mesg.length() > 0) {
			showToast(mesg);
		}
	}

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String mesg) {
    	if (mesg == null || mesg.length() == 0) {
    		return;
    	}
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
		if (toast != null) {
			toast.setText(mesg);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as an icon when there is room, or removed when sharing is off.
		// The refresh item is kept only when refreshNeeded; if an animation was requested before
		// the item existed, it starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.ixtavio.pro.pubgringtonesfree.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(com.ixtavio.pro.pubgringtonesfree.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.ixtavio.pro.pubgringtonesfree.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem shuffleMenuItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem; 
				int modeItemId;
	        	ShuffleMode mode = getShuffleMode();
	        	if (mode == ShuffleMode.SEQUENTIAL) {
	        		modeItemId = com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_off;
	        	} else {
	            	modeItemId = com.ixtavio.pro.pubgringtonesfree.R.id.shuffle_mode_on;
	        	}
		    	modeItem = shuffleMenu.findItem(modeItemId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem modeItem; 
				int modeItemId;
	        	RepeatMode mode = getRepeatMode();
	        	switch (mode) {
	        	default:
		        // Any mode not listed is shown as off.
		        case OFF: modeItemId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_off; break;
		        case ONE_TRACK: modeItemId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_single; break;
		        case ALL_TRACKS: modeItemId = com.ixtavio.pro.pubgringtonesfree.R.id.repeat_mode_all; break; 
		        }
		    	modeItem = repeatMenu.findItem(modeItemId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public void onBackPressed()  {
    	super.onBackPressed();
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2: // Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.title_text);
				if (titleView != null) {
					final String titleText = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(com.ixtavio.pro.pubgringtonesfree.R.string.track_has_no_title) : trackInfoTitle;
					titleView.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistView != null) { artistView.setVisibility(View.GONE); }
				}
				View albumHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumView != null) { albumView.setVisibility(View.GONE); }
				}
				View yearHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearView != null) { yearView.setVisibility(View.GONE); }
				}
				View shoutcastHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
				}
				View descriptionHeading = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ixtavio.pro.pubgringtonesfree.R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout, which restores
							// the offset saved before a recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
				}
			}
			break;
		case 3: // Getting track info
			// Live streams fetch station info through HtmlFetchTask unless the URL is the last one
			// that failed; a failed or empty answer records the URL so the next request skips the
			// fetch. Other items read tags from the app's assets when local, or from the remote
			// URI otherwise.
			final AudioItem item = pendingContextItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewTrack(item.uri)) {
						pendingContextItem = item;
						HtmlFetchTask metadataTask = new HtmlFetchTask(new HtmlFetchTask.ResponseCallback() {
							@Override
							public void onResponseReady(ShoutcastInfo info) {
								if (info == null || info == ShoutcastInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfoDialog(item, info);
							}

							@Override
							public void onResponseError(int errorCode) {
								onResponseReady(ShoutcastInfo.empty());
							}
						});
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					pendingContextItem = item;
					MediaMetadataTaskCallback callback = new MediaMetadataTaskCallback() {
						@Override
						public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
							// The metadata callback clears the task fields right away, but the
							// dialog work is posted to the main thread through uiHandler.
							metadataTask = null;
							pendingContextItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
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

						@Override
						public void onIOException(IOException e) {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					};
					if (item.isLocal()) {
						AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
						this.metadataTask = metadataTask;
						try {
							// Assets live below the playlist's folder when one is set; for
							// example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
							String assetFilename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && "".equals(folder) == false) {
								assetFilename = folder + "/" + assetFilename;
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFilename);
							metadataTask.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							// A missing asset still ends in the info dialog with the item's own
							// title and description.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingContextItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after a restore without one, the progress
				// dialog is simply removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Clears the pending fetch and, on the main thread, swaps the progress dialog for the info
	 * dialog. For streams with station info the title becomes the item title, two line separators
	 * and the station name, and the info section lists status, listeners, peak, maximum and
	 * bitrate.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingContextItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastString;
					if (info != null && info != ShoutcastInfo.empty()) {
						final String eolText = System.getProperty("line.separator");
						trackInfoTitle = info.getStationName().length() > 0 ? item.title + eolText + eolText + info.getStationName() : item.title;
						shoutcastString = getString(info.online != 0 ? com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_online : com.ixtavio.pro.pubgringtonesfree.R.string.metadata_status_offline) + eolText;
						shoutcastString += getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)) + eolText;
						shoutcastString += getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eolText;
						shoutcastString += getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eolText;
						shoutcastString += getString(com.ixtavio.pro.pubgringtonesfree.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastString = "";
					}
					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}
	
	// Stream URL for which no Shoutcast lookup is made again
	volatile String lastBadHtml;

	/**
	 * True for any non-null URL other than lastBadHtml, false for null or for the last failed URL.
	 */
	private boolean isNewTrack(String url) {
		 if (url == null) {
			return false;
		}
		if (url.equals(lastBadHtml) == false) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			{
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				trackInfoView = trackInfoInflater.inflate(com.ixtavio.pro.pubgringtonesfree.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
	            .setTitle(com.ixtavio.pro.pubgringtonesfree.R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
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
			}
		case 3:
			{
		    	ProgressDialog dialog = new ProgressDialog(this);
		    	dialog.setMessage(getString(com.ixtavio.pro.pubgringtonesfree.R.string.getting_track_info));
		    	dialog.setIndeterminate(true);
		    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface cancelledDialog) {
		    			if (metadataTask != null) {
		    				metadataTask.cancel(true);
		    				metadataTask = null;
		    				pendingContextItem = null;
		    				removeDialog(3);
		    			}
		    		}
		    	});
		    	return dialog;
			}
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * The running metadata fetch, cancelled by the progress dialog's cancel and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose track info is being fetched; saved as a Parcelable so a recreated screen can
	 * fetch again.
	 */
	AudioItem pendingContextItem;
	/**
	 * Looked up in onCreate; CacheSyncTask reads it through its activity reference.
	 */
	protected RecyclerView recyclerView; 
	/**
	 * This screen's playlist; it may be replaced by the service's equal playlist or by a loaded or
	 * expanded one, and it is null until one of those arrives.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	/**
	 * Cached view references; the seek bar and title view are set to null in onStop and looked up
	 * again on demand.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	/**
	 * Root view of the track-info dialog, set when dialog 2 is created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved across recreation and reset to 0 whenever new
	 * info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Field values shown by dialog 2; an empty value hides its section, and all are saved in the
	 * instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track-info dialog is open; a restored true value makes onCreate load the
	 * playlist with maximum age 0.
	 */
	boolean showingTrackInfo;
	
}
