/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, or view its details. onCreate builds
 * the playlist from resource arrays or asks Audio476126_PlaylistManager to load or expand it.
 * onStart binds the audio and cache services and registers local broadcast receivers, and onStop
 * undoes all of that. The connection callbacks and the receivers share the playlist, audioService
 * and several flags: they merge this screen's playlist with the service's, run any pending
 * autoplay, and keep the controls and list rows in step with the player. Ringtone requests go
 * through the write-settings and storage-permission steps, using pendingRequestCode and
 * pendingTrackType to carry the request between callbacks.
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
 * The three interfaces route control-bar button clicks, taps on playlist rows, and context-menu
 * building for rows from PlaylistAdapter into this activity.
 */
public class Audio476126 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// Options menu item showing refresh progress
	private MenuItem refreshMenuItem;

	// State kept across configuration changes
	private boolean startProgressWhenReady;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem; when
	 * false it removes the item. The value is carried through the saved instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.fromResources. It selects the manager path (load, expand and save through
	 * Audio476126_PlaylistManager in onCreate, onRestart and onStop) over building the playlist
	 * directly from resources.
	 */
	private boolean playlistIsExpandable;

	// Service variables
	private CacheHelper cacheBinding;
	/**
	 * Set by cacheConnection. onStart binds the cache service only while this is false, and onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy.
	 * Nearly every use checks it for null because the reference's get() may yield null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True between a successful connection and onStop's unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared in onStop, so a second onStart before the connection
	 * arrives does not bind twice.
	 */
	private boolean bindRequested = false;

	// Broadcast receivers and messaging
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field again.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Playlist and UI components
	private Playlist playlist;
	/**
	 * The playlist rows. Its adapter is created lazily by refreshAdapter, so code that reads
	 * getAdapter() must handle null.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlaybackState and refreshAdapter to save and restore the first visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Cached views are looked up on first use. onStop and playTrackAt null some of them so the
	 * next use looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background from the toolbar swatch, applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means unset; onCreate then resolves a default through AppResources. The share fallback
	 * text passes it to AppResources.getLabel.
	 */
	int accentColor = -1;

	// Ringtone and permission state
	private int pendingRequestCode = -1;
	/**
	 * With pendingRequestCode, holds a ringtone request across the permission dialogs and the
	 * settings screen: the request code (1 ringtone, 2 notification, 3 alarm) and the playlist
	 * position. -1 in either field means nothing is pending.
	 */
	private int pendingTrackType = -1;

	// Player and theme states
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so repeated mode changes replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for enabled controls. applyToolbarColors replaces this initial value when a swatch
	 * color arrives or the toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when they are off. applyToolbarColors derives it
	 * from activeColor through ThemeUtils.contrastColor when a toolbar theme exists.
	 */
	private int inactiveColor = -536870913;

	// State control flags
	private boolean ringtoneEnabled = true;
	/**
	 * These flags, together with ringtoneEnabled, decide which context-menu entries
	 * onCreateItemContextMenu adds and whether onContextItemSelected acts on a chosen entry.
	 * shareMenuVisible does the same for the toolbar share item.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * The visibility the next blink tick will apply to the current-time label. Each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set in onCreate only on a fresh launch that did not come from the notification. Playback of
	 * track 0 starts once, when both the service and the playlist are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained across a configuration change and cleared in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * True while the track info dialog (id 2) is meant to be shown. The dialog's OK and cancel
	 * listeners clear it, and it is saved so the dialog's contents survive recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description, saved in onSaveInstanceState and reapplied
	 * in onPrepareDialog after rotation.
	 */
	int TrackInfoScrollY;
	/**
	 * The trackInfo strings hold what onPrepareDialog shows in dialog 2. They are filled by
	 * showTrackInfo or by the metadata callback and kept in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved and restored and so updatePlayerUi can tell whether the no-track text is showing.
	 */
	private String statusText;
	/**
	 * The item whose details are being fetched while the progress dialog (id 3) shows. It is saved
	 * as a Parcelable so onCreate knows a fetch was in progress.
	 */
	AudioItem gettingTrackInfo;

	// Background tasks
	TrackInfoTask trackInfoTask;
	/**
	 * The running cache reconciliation. startCacheSync cancels it before starting a new one, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * URI of the last live stream whose status fetch gave no data. onPrepareDialog skips a new
	 * fetch for that same URI and shows the item's own details instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once per creation of dialog 2. onPrepareDialog and onSaveInstanceState look up its
	 * child views.
	 */
	private View trackInfoView;
	/**
	 * Created with the activity, so runnables posted here run on the thread that created the
	 * activity. The fetch callbacks use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();

	// Device rotation
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch. -1 means
	 * none. It takes priority over autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	// Audio Service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the audio service binds. It refreshes the controls, then reconciles playlists
		// and runs any pending autoplay, and finally redraws the shuffle and repeat indicators
		// from the saved preferences.
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to ServiceBinder, so the service must return that type from
			// onBind.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist merge below, so the controls first reflect whatever the
			// service is already doing.
			updatePlayerUi();

			// If the service is paused on this playlist, the time label resumes blinking, as it
			// would after a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// A service with no playlist, or an empty one, adopts this screen's playlist without
			// playing. If the service already holds a matching playlist, this screen adopts the
			// service's instance instead, so both share one current index and player state and the
			// adapter shows it.
			if (playlist != null && audioService != null) {
				Playlist aPlaylist = audioService.getPlaylist();

				if (aPlaylist == null || aPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(aPlaylist)) {
					playlist = aPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(aPlaylist);
					}
				}

				// Autoplay only starts when the service is idle, or paused on a different
				// playlist, so a track the user is already playing here is not restarted. Both
				// flags are cleared either way, so the attempt is made once.
				if (autoPlayTrack >= 0) {
					if (!audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (!audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// The preferences are the source of truth for the modes, so the indicators are redrawn
			// from them after binding.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset here; the audioService field is kept until onDestroy.
			serviceBound = false;
		}
	};

	// Cache Service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Once the cache service binds, it is pointed at the shared cache file, this screen's
			// own cache file is merged in, and a first reconciliation of the playlist's cache
			// records starts.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFileName("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio476126_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping cacheBinding here means nothing keeps using a disconnected binding.
			cacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Blink tick for the paused state. progressBlinker.start() is called when playback pauses,
		// and stopBlink() stops it and leaves the label visible.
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

	private Runnable progressRunnable = new Runnable() {
		// Polls the service position once a second. It reposts itself only while the service
		// reports playing, so polling stops on its own at pause or stop. updatePlayerUi and its
		// own repost are what start it.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();

					// -1 means the service has no position. The label then shows 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the control bar and list, restores the saved state, then obtains the playlist in
		// one of three ways: from the playlist manager (expandable), built directly from resource
		// arrays, or waiting for a manager task that is already running.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476126_activity_title);

		// The controls layout is inflated into the stub. NO_ID lets the inflated view keep the id
		// from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control button routes to onClick, which tells them apart by view id.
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
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved when no color was set before onCreate ran.
		if (accentColor == -1) {
			accentColor = AppResources.resolveDefault(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true if the info dialog was showing or a fetch was in
		// progress. It later sets the playlist load's maximum age to zero.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			TrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The launch extra is honoured only on a fresh creation, so a rotation does not replay
			// the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A launch from the notification returns to playback already under way, so it must not
		// trigger autoplay.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Only starts a load when the manager is not already busy. Otherwise the result arrives
		// later through PlaylistManagerReceiver.
		if (!Audio476126_PlaylistManager.isLoadingOrExpanding(this)) {
			// fromResources decides from the track types and files arrays whether the playlist has
			// to be expanded by the manager.
			playlistIsExpandable = Playlist.fromResources(this, R.array.Audio476126_track_types, R.array.Audio476126_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Reload at most once a day unless the track info dialog is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// under a fixed playlist key, using the saved shuffle and repeat modes, and shown
				// right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio476126/playlist_906522_714185_476126";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio476126_track_files,
						R.array.Audio476126_track_titles, R.array.Audio476126_track_descriptions,
						R.array.Audio476126_track_types);
				loaded.mode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.owner = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// A manager task is already running, for example after rotation during a refresh. On a
			// fresh creation the flags are recomputed; if an expansion is under way, the refresh
			// spinner is shown or deferred until the menu exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.fromResources(this, R.array.Audio476126_track_types, R.array.Audio476126_track_files);
			}
			if (Audio476126_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded in rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Fills the same ad container as onCreate when the base class asks for a delayed ad load.
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Private methods
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the field. Without it the
		// method does nothing. There are two modes: idle controls when the service is absent or on
		// another playlist, and live controls otherwise.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Idle mode: seeking is disabled, both times read 0:00, the title shows the no-track
			// text, blinking stops, and rows are redrawn so no row still looks active.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Duration sets the seek bar's range, so progress values are in the same units as
				// getPosition.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the status only when nothing meaningful is
					// showing, so a message set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentPos = audioService.getPosition();

					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second position polling.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags (the boolean is true) seek the player, and only when the service
				// plays this playlist. Otherwise just the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						if (b && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The guard used throughout: true only when the service exists, this screen has a playlist,
	 * and the service's playlist matches it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running on this playlist, and the play
		// button shows in every other case. For example, playing another screen's playlist still
		// shows play here.
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so the saved state and
	 * updatePlayerUi still see it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Does nothing if the time label was never found, since there is nothing to make visible
	 * again.
	 */
	private void stopBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();

			if (resId == R.id.play) {
				// Play hands this playlist to the service and asks it to play the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.prev) {
				// When another playlist is playing, previous only moves this playlist's current
				// row and redraws it; nothing starts playing.
				if (isPlayingThisPlaylist()) {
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
			} else if (resId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (resId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and persists the choice, with a
				// toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
				// persisted with a toast.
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
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476126_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Names of the activity classes this screen can return to, from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shared by all instances because it is static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		final String name = "material";
		return parentChecker.isReachable(this, name);
	}

	/**
	 * Reacts to the audio service's local broadcasts. Every broadcast is ignored while the service
	 * is not playing this playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Each state change first restarts the cache reconciliation so row states follow the
			// player. The state extra must hold the name of a PlayerState constant, since
			// Enum.valueOf throws for a null or unknown name.
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
				startCacheSync();
				String stateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new track title with the pause button and resets the
					// progress to zero before the duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					// Playing goes through updatePlayerUi, which sets the seek bar's range and
					// restarts position polling.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Stopped resets progress and blanks the title, but leaves the no-track text
					// in place if that is what is showing.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after any state change so the active row's indicator matches
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int proxy = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(proxy);
					setCurrentTimeText(TimeFormatter.format(proxy));
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text falls back to the no-track string. When the player is stopped, a
				// non-empty text is shown as blank unless the no-track text is already showing.
				String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error actions, but takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set
			} else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace this screen's
	 * playlist, keep the saved modes, are reconciled with the service's playlist, and are shown. A
	 * missing saved playlist triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, against the old playlist. A service
				// with no playlist also counts, so it receives the new one.
				boolean isPlayingThis = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio476126_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The modes from the preferences override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					Playlist.ShuffleMode aShuffleMode = getShuffleMode();
					updateShuffleIndicator(aShuffleMode);

					Playlist.RepeatMode aRepeatMode = getRepeatMode();
					updateRepeatIndicator(aRepeatMode);

					// Writes the loaded playlist straight back through the manager.
					savePlaylist();

					if (isPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean isPlayingThis = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio476126_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					Playlist.ShuffleMode aShuffleMode = getShuffleMode();
					updateShuffleIndicator(aShuffleMode);

					Playlist.RepeatMode aRepeatMode = getRepeatMode();
					updateRepeatIndicator(aRepeatMode);

					if (isPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner cannot stay stuck.
				hideRefreshProgress();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
				// visible effect: it stops the refresh spinner.
				String loadingStatus = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (loadingStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(loadingStatus);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives no actions of its own; all cache broadcasts are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts are ignored
		}
	}

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		// cancel(true) only requests a stop. The running loop checks isCancelled before each item,
		// so an older task stops early.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference when it runs.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * state, off the main thread. It returns whether any record changed so that onPostExecute
	 * redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio476126 activity;

		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			Boolean updated = (Boolean) result;

			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] nothings) {
			// The playlist and service are read once at the start, so a playlist replaced mid-run
			// does not affect this pass.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean updated = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean keepOffline = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (audioService != null) {
					// When another playlist is playing, currentItem is an empty item, so sameTrack
					// is false for every row and no row is treated as the one playing.
					boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = (isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty());

					int n = playlist.size();

					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem nextItem = playlist.getItem(i);
						if (nextItem != null) {
							String key = nextItem.uri;
							boolean sameTrack = nextItem.isSameTrack(currentItem);

							// Only URIs the cache service already tracks get their stored state
							// corrected.
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(key);

								boolean fileExists = false;

								// A kept entry stays kept only if keeping offline is enabled and
								// its file exists. For example, with keepOffline off, fileExists
								// stays false and the entry is unmarked.
								if (ci.kept) {
									if (keepOffline) {
										if (activity.audioCacheService != null) {
											if (ci.path != null
											 && ci.path.length() > 0) {
												String path = activity.audioCacheService.getCachePath(ci.path);
												File file = new File(path);
												fileExists = file.exists();
											}
										}
									}
									if (fileExists == false) {
										activity.audioCacheService.setKept(key, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepOffline) {
										if (activity.audioCacheService != null) {
											if (ci.path != null
											 && ci.path.length() > 0) {
												String path = activity.audioCacheService.getCachePath(ci.path);
												File file = new File(path);
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setKept(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// The state comes from the record fetched before the changes
								// above.
								CacheItem.CacheState state = ci.state;

								// Queued items are pushed to the download queue only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (nextItem.isDownloadable() && ! nextItem.source.isLive()) {
										activity.audioCacheService.enqueueDownload(nextItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									boolean stop = true;

									if (isPlayingThis && sameTrack) {
										stop = false;
									}

									if (stop) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track gets the live player state whether or not it is
							// tracked: STREAMING or PLAYING while playing, PAUSED when paused.
							if (isPlayingThis && sameTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the kept and downloaded records are checked against
					// the files.
					int n = playlist.size();

					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem nextItem = playlist.getItem(i);
						if (nextItem != null) {
							String key = nextItem.uri;

							if (activity.audioCacheService.isTracked(key)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(key);

								if (ci.kept) {
									boolean fileExists = false;

									if (keepOffline) {
										if (activity.audioCacheService != null) {
											if (ci.path != null
											 && ci.path.length() > 0) {
												String path = activity.audioCacheService.getCachePath(ci.path);
												File file = new File(path);
												fileExists = file.exists();
											}
										}
									}

									if (! fileExists) {
										activity.audioCacheService.setKept(key, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;

									if (keepOffline) {
										if (activity.audioCacheService != null) {
											if (ci.path != null
											 && ci.path.length() > 0) {
												String path = activity.audioCacheService.getCachePath(ci.path);
												File file = new File(path);
												fileExists = file.exists();
											}
										}
									}

									if (fileExists) {
										activity.audioCacheService.setKept(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the activity layout to the base class.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int pt) {
		if (bg != -1) {
			toolbarColor = bg;

			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(pt);
	}

	/**
	 * Sets activeColor from the argument, or from the toolbar theme when the argument is -1. It
	 * then derives inactiveColor and tints every control: active for playback buttons and time
	 * texts, inactive for the shuffle and repeat indicators until updateShuffleIndicator or
	 * updateRepeatIndicator recolors them.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.readColor(ThemeUtils.themeFor(this, resId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// inactiveColor equals activeColor unless the toolbar theme resolves.
		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, resId), activeColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Before Android 6.0 (API 23) no runtime write-settings grant exists, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * getPhoneType() returns 0 (PHONE_TYPE_NONE) on devices without telephony. A missing
	 * TelephonyManager is treated as capable.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			isCapable = (tm.getPhoneType() != 0);
		} else {
			isCapable = true;
		}

		return isCapable;
	}

	/**
	 * The same listener handles both buttons and dispatches on the button constant it receives.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canListener)
				.create()
				.show();
	}

	/**
	 * First step for a ringtone request when the app cannot yet write system settings. It stores
	 * the request and, on OK, opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult handles. Cancel or dismissal clears the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		String question = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener canListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		};

		showConfirmDialog(question, canListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen the permission is checked again. If granted,
		// the stored request continues to the storage-permission step; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackType);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step: the external-storage permission. If it is already granted, the ringtone service
	 * is started at once. Otherwise the app asks, with an explanation dialog first when Android
	 * recommends one. The grant arrives in onRequestPermissionsResult with the same code.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String question = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener canListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] requestedPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// pendingRequestCode (1 to 3) becomes the permission request code,
								// so onRequestPermissionsResult can tell which sound type was
								// asked for.
								ActivityCompat.requestPermissions(Audio476126.this, requestedPermissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				};

				showConfirmDialog(question, canListener, cancelListener);
			} else {
				String[] requestedPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
			}
		} else {
			// Codes map 1 to ringtone, 2 to notification and 3 to alarm.
			switch (requestCode) {
				case 1:
					setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The grant result carries no track position, so the position stored in pendingTrackType
		// is used. The pending request is cleared after every result, including codes handed to
		// the base class.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * position is a playlist index (the context-menu item id). It requires external storage to be
	 * mounted, a valid item, a non-live source, and telephony when the type is a ringtone; each
	 * failure shows a specific toast. The work itself is delegated to SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int rt) {
		int resId;

		switch (rt) {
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
				throw new IllegalArgumentException("Invalid type: " + rt);
		}

		return getString(resId);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent musicIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.LOAD", null, this, Audio476126_PlaylistManager.class);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476126_playlist.json");
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(musicIntent);
	}

	private void savePlaylist() {
		Intent musicIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.SAVE", null, this, Audio476126_PlaylistManager.class);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476126_playlist.json");
		// The playlist is handed to the manager through its static holder before the service is
		// started to write the file.
		Audio476126_PlaylistManager.setLoadedPlaylist(playlist);
		startService(musicIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save the result. The
	 * manager is first seeded with a playlist built from the expander settings (key, modes, owner)
	 * without any track arrays. The application context ties the request to the app rather than to
	 * this activity.
	 */
	private void expandPlaylist() {
		Intent musicIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476126_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio476126/playlist_906522_714185_476126";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		Audio476126_PlaylistManager.setLoadedPlaylist(expander.build());
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476126_track_files);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476126_track_titles);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476126_track_descriptions);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476126_track_types);
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476126_playlist.json");
		musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(musicIntent);
		showRefreshProgress();
	}

	/**
	 * When the options menu has not been created yet, the request is remembered in
	 * startProgressWhenReady and carried out by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist instance that matches the new one, the new
		// playlist's current index is pointed at the service's current item. The service index is
		// used if the item at that index is the same; otherwise the item is searched for, then its
		// URI. For example, a service at index 3 whose track moved to index 4 in the new list ends
		// at 4. A non-matching service playlist is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist aPlaylist = audioService.getPlaylist();

			if (aPlaylist != null) {
				Playlist.isDebugEnabled();
				if (!aPlaylist.isSameAs(playlist)) {
					if (!aPlaylist.matches(newPlaylist)) {
						return;
					}
					int pos = aPlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.isSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							pos = newPlaylist.indexOf(current);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The service's player state is copied so the new playlist's rows show what is
				// playing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist. It then scrolls to the
	 * row saved by savePlaybackState and runs any pending autoplay, in the same way as
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476126);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// This uses the activity's private preferences, not the shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist aPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(aPlaylist);

				// Autoplay starts only when the service is stopped, or paused on another playlist.
				// The flags are cleared either way, so it is tried once.
				if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist aPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(aPlaylist);

				if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Plays the given playlist index. The item is looked up through the adapter, so nothing
	 * happens until the adapter exists or if the service is not connected. The title view cache is
	 * cleared so the next title update looks the view up again. If the service is not bound yet,
	 * it is bound with the same play intent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * The shuffle and repeat modes live in this named preferences file. The list position and
	 * playback state are kept in the activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF. The stored name must match a
	 * RepeatMode constant, because valueOf throws otherwise. The fallback chain (playlist, then
	 * service, then OFF) applies only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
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
	 * Applies the mode to the service and the playlist, updates the indicator, and stores it with
	 * commit(), which writes synchronously. Menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageIfSetting) {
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

		if (messageIfSetting != null) {
			if (messageIfSetting.length() > 0) {
				showToast(messageIfSetting);
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode) {
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					v.setColorFilter(color);
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getRepeatMode, for the stored shuffle mode with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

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
	 * Turning shuffle on reshuffles this playlist. The service's playlist is shuffled too, but
	 * only when it is a different instance, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageIfSetting) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist aPlaylist = null;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		}

		if (aPlaylist != null) {
			aPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = (playlist != null ? (aPlaylist.isSameAs(playlist) == false) : true);
				if (needShuffle) {
					aPlaylist.shuffle();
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

		if (messageIfSetting != null) {
			if (messageIfSetting.length() > 0) {
				showToast(messageIfSetting);
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state and current index into the activity's preferences. refreshAdapter later scrolls back
	 * to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * False for null or for the URI of the last stream that returned no data. In either case no
	 * status fetch is made.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean isDifferent = (html != null && ! html.equals(lastBadHtml));
		return isDifferent;
	}

	/**
	 * Fills the info fields for an item and shows dialog 2. The work is posted to the handler so
	 * dialogs change on the activity's thread, and the progress dialog is removed first.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";

					// ShoutcastInfo.empty() is compared by identity. With null or none, only the
					// item title is shown.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineEnd = System.getProperty("line.separator");

						trackInfoTitle = item.title;

						String title = info.getStationName();
						if (title.length() > 0) {
							// With station data, the station name follows the item title after a
							// blank line, and the status block lists online state, listeners,
							// peak, maximum and bitrate on separate lines.
							trackInfoTitle = trackInfoTitle + lineEnd + lineEnd + info.getStationName();
						}

						shoutcast = getString(info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcast = shoutcast + lineEnd +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);

						shoutcast = shoutcast + lineEnd +
								getString(R.string.metadata_peak_listeners, info.peakListeners);

						shoutcast = shoutcast + lineEnd +
								getString(R.string.metadata_max_listeners, info.maxListeners);

						shoutcast = shoutcast + lineEnd +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					TrackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text as the title followed by whichever of artist, album and year are present,
	 * in parentheses. For example, title "Song", artist "Band" and album "Live" give "Song (Band,
	 * Live)". Remote items get their URI appended, an untitled item uses its URI alone, and the
	 * result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null ? artist.length() > 0 : false);
				boolean hasAlbum = (album != null ? album.length() > 0 : false);
				boolean hasYear = (year != null ? year.length() > 0 : false);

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

				result = title;

				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}

					result += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other position is played through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isPhoneCapable()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id != -1) {
			int group = item.getGroupId();

			if (group != 6) {
				switch (group) {
					case 1:
						if (ringtoneEnabled) {
							// Write-settings access is obtained first, then storage access, before
							// the ringtone is set.
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, id);
							} else {
								requestSettingsPermission(1, id);
							}
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, id);
							} else {
								requestSettingsPermission(2, id);
							}
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, id);
							} else {
								requestSettingsPermission(3, id);
							}
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							// Shares the item's now-playing text as plain text, with the app label
							// as a fallback.
							Intent sharingIntent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);

								if (audioItem != null) {
									String subject = buildNowPlayingText(audioItem);
									if (subject.length() == 0) {
										subject = getString(R.string.listening_to, AppResources.getLabel(this, accentColor));
									}

									sharingIntent = new Intent(Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
									sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (sharingIntent != null) {
								startActivity(sharingIntent);
								return true;
							}
						}
						break;
					// Downloads the track and plays it afterwards. The play intent is wrapped in a
					// PendingIntent, along with one that reloads the saved playlist. Each
					// PendingIntent gets its own IdGenerator request code so they stay distinct.
					case 11:
						// Download the track and play it when done
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLive() == false) {
								int requestCode = IdGenerator.next();

								Playlist aPlaylist = playlist;

								String title = audioItem.title;

								Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", id);
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

								if (aPlaylist != null) {
									intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", aPlaylist.id);
								}

								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476126_PlaylistManager.getActionPrefix());

								if (title != null && ! title.isEmpty()) {
									intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
								}

								Intent actionIntent = Audio476126_PlaylistManager.createLoadIntent(this, "Audio476126_playlist.json");
								PendingIntent pendingIntentLoadPlaylist = PendingIntent.getService(this, IdGenerator.next(), actionIntent, 0);
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", pendingIntentLoadPlaylist);

								PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

								if (playIntent != null) {
									// The bound cache service is called directly. Otherwise the
									// cache service is started with a DOWNLOAD action carrying the
									// same PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playIntent);
									} else {
										Intent i = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
										i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
										i.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", playIntent);
										startService(i);
									}

									buildEventName();
									getActivityTitleForAnalytics();
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					// Queues an offline download for a downloadable, non-live track, through the
					// bound cache service or a start intent.
					case 12:
						// Download the track for offline use
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(id);

							if (trackItem != null && trackItem.isDownloadable() && trackItem.source.isLive() == false) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(trackItem.uri);
									return true;
								}
								Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
								startService(cacheIntent);
								return true;
							}
						}
						break;
					case 13:
						// Cancel a running download
						if (playlist != null && audioCacheService != null) {
							AudioItem trackItem = playlist.getItem(id);
							if (trackItem != null) {
								audioCacheService.cancelDownload(trackItem.uri);
								return true;
							}
						}
						break;
					// Both groups simply play the row.
					case 14:
					case 15:
						playTrackAt(id);
						buildEventName();
						getActivityTitleForAnalytics();
						return true;
					// Pause and stop act only when the service plays this playlist and the row is
					// playable.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					// On the playing playlist this seeks to 0 and resets the saved progress; on
					// another playlist only the saved progress is reset.
					case 18:
						// Restart the track from the beginning
						if (audioService != null && playlist != null) {
							boolean updated = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(id), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(id), 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					// Deletes the cached file, through the bound cache service or a DELETE start
					// intent.
					case 19:
						// Delete the cached file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFile(audioItem.uri);
									return true;
								}
								Intent musicIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								musicIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
								startService(musicIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.source.isLive();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			// Every group that leaves the switch through break, handled or not, also ends here
			// with true. Only the switch's default case defers to the base class.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean superResult = super.onCreateOptionsMenu(inflater, menu, false);

		if (superResult) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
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
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
			// return to it.
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.share:
				String subject = "";

				// Prefers the service's track title (unless it is the no-track text) plus the URI
				// of a remote item. Otherwise uses this playlist's current item, and finally the
				// app label.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
						subject = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (subject.length() > 0) {
								subject += " ";
							}
							subject += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					subject = buildNowPlayingText(audioItem);
				}

				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppResources.getLabel(this, accentColor));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(sharingIntent);

				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				break;
		}

		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	/**
	 * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
	 * runs on every showDialog. Id 2 is the track info dialog and id 3 the indeterminate progress
	 * dialog used while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps a rotation from reopening a dismissed
								// dialog.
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
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request builds it anew; this happens only when a task exists.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					String value = null;
					TextView tv = null;
					View heading = null;
					View underline = null;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							value = trackInfoTitle;
						} else {
							// A missing title shows a placeholder instead of an empty line.
							value = getString(R.string.track_has_no_title);
						}
						tv.setText(value);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					underline = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, TrackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A null item means there is nothing to fetch, so the progress dialog is removed
				// through the handler.
				AudioItem aItem = gettingTrackInfo;
				if (aItem != null) {
					if (aItem.source.isLive()) {
						if (isDifferentFromLastHtml(aItem.uri)) {
							gettingTrackInfo = aItem;

							final AudioItem audioItem = aItem;

							HtmlFetchTask.ResponseCallback taskListener = new HtmlFetchTask.ResponseCallback() {
								@Override
								public void onResponseReady(ShoutcastInfo info) {
									// A null or empty response marks this URI so the next request
									// for it skips the fetch.
									if (info == null || info == ShoutcastInfo.empty()) {
										lastBadHtml = audioItem.uri;
									}
									showTrackInfo(audioItem, info);
								}
								// Fetch errors are treated as an empty response.
								@Override public void onResponseError(int errorCode) { onResponseReady(null); }
							};

							HtmlFetchTask fetchTask = new HtmlFetchTask(taskListener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(aItem, ShoutcastInfo.empty());
						}
					} else {
						gettingTrackInfo = aItem;

						final AudioItem audioItem = aItem;

						MediaMetadataTaskCallback taskListener = new MediaMetadataTaskCallback() {
							@Override
							public void onMetadataReceived(final String title, final String artist, final String album, final String year, String description) { handler.post(new Runnable() { @Override public void run() {
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);

								trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								TrackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(2);
							}}); }
							// On a read error, all fields are null, so the dialog falls back to
							// the item's title and description.
							@Override public void onIOException(IOException e) { onMetadataReceived(null, null, null, null, null); }
						};

						if (aItem.isLocal()) {
							AssetMetadataTask mdTask = new AssetMetadataTask(taskListener);
							trackInfoTask = mdTask;

							try {
								String filePath = audioItem.uri;
								String folder = (playlist != null ? playlist.folder : null);

								// Asset paths are relative to the playlist folder: folder "sounds"
								// and URI "a.mp3" open "sounds/a.mp3".
								if (folder != null && ! "".equals(folder)) {
									filePath = folder + "/" + filePath;
								}

								mdTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
							} catch (IOException iox) {
								iox.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, null);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask mdTask = new RemoteMetadataTask(taskListener);
							trackInfoTask = mdTask;
							mdTask.execute(new String[] { aItem.uri });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound) {
			if (! bindRequested) {
				bindRequested = true;

				Intent startIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (! cacheBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio476126_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					long maxAge = 1000 * 60 * 60 * 24;
					loadPlaylist(maxAge);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			if (Audio476126_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					TrackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", TrackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
