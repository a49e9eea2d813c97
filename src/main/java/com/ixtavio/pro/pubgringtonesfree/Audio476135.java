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

public class Audio476135 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledDefault = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker capabilityChecker = new AndromoActivity.ParentChecker();
	/**
	 * Key set on every PlaylistExpander this class builds, both in onCreate and in expandPlaylist,
	 * so both ways of building the playlist use the same key.
	 */
	private static final String SAMPLE_BAD7KUNI_PAGE = "Audio476135/playlist_906522_714185_476135";
	/**
	 * 24 * 60 * 60 * 1000 ms, one day: the max age passed with the manager's LOAD request on
	 * normal starts and in onRestart after a save.
	 */
	private static final long RSS_REFRESH_INTERVAL_MS = 86400000L;
	/**
	 * One file name is used for the LOAD, SAVE and EXPAND requests and for the pending load intent
	 * of download-and-play, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio476135_playlist.json";
	/**
	 * In cacheConnection.onServiceConnected, COOKIE_FILE becomes the cache service's current file
	 * name and CACHE_REPORT_FILE is then merged into it.
	 */
	private static final String COOKIE_FILE = "audio_cache.dat";
	private static final String CACHE_REPORT_FILE = "Audio476135_cache.dat";
	/**
	 * Ids for the managed-dialog API: DIALOG_TRACK_INFO shows collected metadata, and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Request code for the system write-settings screen; onActivityResult acts only on this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its live scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track-info dialog. They are saved and restored across recreation, so a
	 * dialog that was showing can be rebuilt without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Non-null means a fetch is under way; it is saved as a
	 * parcelable so onCreate treats track info as pending after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata or page task, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live item's uri to decide whether its page must be fetched again; volatile
	 * so a write on one thread is seen by reads on another.
	 */
	volatile String lastFetchedUrl;
	/**
	 * Set from Playlist.fromResources. When true, the playlist goes through LOAD, SAVE and EXPAND
	 * requests to the manager instead of being built in place in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification; the first place that has
	 * both a playlist and a bound service plays track 0 if allowed and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu has not been created or the playlist is not
	 * expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spin was requested before the menu item existed; onCreateOptionsMenu starts the
	 * animation when it sees it. Saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; cleared by its OK and cancel handlers and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheHandle;
	/**
	 * Cached view lookups. Each setter finds its view lazily when the field is null, and onStop
	 * and playTrackAt clear some of them so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppResources.resolveDefault, and both
	 * share paths pass it to AppResources.getLabel for the fallback text.
	 */
	int themeColor = -1;
	/**
	 * Permission flow state: the action type (1 ringtone, 2 notification, 3 alarm) and the list
	 * index waiting on a grant; -1 in both when nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick toggles of shuffle or repeat replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Colours for icons and text in the controls. Both start equal; applyThemeColors replaces them
	 * from the toolbar theme or from the swatch colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback; bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the matching context-menu entries and their handlers; shareOptionEnabled controls the
	 * share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Current phase of the blink: the next tick shows the time when true and hides it when false.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created while the activity is built on the UI thread, so runnables posted from fetch
	 * callbacks run their dialog work on that thread.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Index from the AutoPlayTrack extra on a fresh start, -1 otherwise; reset to -1 the first
	 * time a playlist and a bound service allow the autoplay decision.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects to AudioService. On connect it reconciles the two playlists, makes the one-time
	 * autoplay decision, and refreshes the controls and mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service object itself, so later calls go straight to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If audio is paused, start blinking the time display
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				// If service already has a playlist, don't replace it
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when it matches ours, so the rows
				// show the service's current index and state. A non-matching one is left alone,
				// and ours is not handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Update adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by ours without starting
					// playback; the autoplay step below decides whether to play.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay is allowed when the service is idle, or paused on a different playlist;
				// it never interrupts a list that is playing, nor a paused copy of this list.
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// A requested track wins over the start-at-0 autoplay. Both requests are cleared
				// even when playback was not allowed, so the decision is made only once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService, loads its saved state, and starts a cache sync as soon as the
	 * service is ready.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The sync starts here because CacheSyncTask skips all reconciliation while
			// cacheService is null.
			cacheService.setCurrentFileName(COOKIE_FILE);
			cacheService.loadAndMerge(CACHE_REPORT_FILE);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its last value; cacheBound going false lets onStart bind again.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Blinks the current time display while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, so the time shows on one tick and hides on the next;
			// stopTitleBlink forces it back to visible.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// A position of -1 means none is known; the bar is set to -1 and the label
					// reads 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					// Re-posts itself only while the service is playing, so the loop ends on pause
					// or stop; refreshPlaybackUi posts it again when playback resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the text for sharing an item: title, then the available album, artist and year in
	 * brackets, then the uri for remote items, all put into R.string.listening_to. Example: title
	 * "Song", no album, artist "Band", year "1999", remote uri "u" gives "Song (Band, 1999) u". An
	 * item with no title uses its uri alone, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				nowPlayingText = item.uri;
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs an action that writes a ringtone file once storage write permission is held. The type
	 * and index are stored first, because the permission result and the write-settings result
	 * arrive in other callbacks that read them. With the permission granted, types 1, 2 and 3 go
	 * straight to startSetRingtone and the pending pair is cleared.
	 */
	private void handleSaveRequest(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user presses OK; the
			// negative button or cancelling clears the pending pair and nothing more happens.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult maps codes 1 to 3 back to ringtone
								// types.
								ActivityCompat.requestPermissions(Audio476135.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (type) {
			case 1:
				startSetRingtone(itemIndex, 1);
				break;
			case 2:
				startSetRingtone(itemIndex, 2);
				break;
			case 3:
				startSetRingtone(itemIndex, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given max age. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
	 * expandPlaylist.
	 */
	private void refreshPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.LOAD", null, this, Audio476135_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream from its fetched station data; a null or empty
	 * result leaves only the item's title and description.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String trackInfo;
		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// data.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// A non-empty station name goes below the title after a blank line; with no name the
			// title stands alone.
			trackInfoTitle = shoutcastInfo.getStationName().length() > 0 ? item.title + newLine + newLine + shoutcastInfo.getStationName() : item.title;
			// Five lines: online or offline status, current and total listeners, peak, maximum and
			// bitrate, joined with the platform line separator.
			trackInfo = new StringBuilder()
					.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.totalListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfo = "";
		}
		trackInfoShoutcast = trackInfo;
		// Artist, album and year are cleared so values left from an earlier local track do not
		// show for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then does the dialog swap on the UI thread through
	 * uiHandler: remove the progress dialog, fill the fields, reset the scroll and show the info
	 * dialog.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL draws the plain icon in the inactive colour and SHUFFLE keeps the icon in the
	 * active colour; any other value falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, refreshes the icon, stores
	 * the mode name under PLAYLIST_MODE and shows the optional message. getShuffleMode reads that
	 * stored value first, so the preference is what later screens and the menu see.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
			// changes the flag and keeps the current order.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's copy is shuffled only when there is no local playlist or isSameAs
			// reports a different order, so the two lists stay in step.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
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
	 * OFF draws the plain icon and ONE_TRACK the repeat-one icon; ALL_TRACKS uses the plain icon,
	 * and both repeating modes end with the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Helper method to set repeat mode on the service and current playlist
	// Also saves in preferences so when a new playlist is displayed, repeat mode can be imported
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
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

	// Helper method to show permission dialog
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, so callers switch on the button value they
		// receive.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows one of play and pause: pause only when the service is playing and its playlist matches
	 * ours, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isServicePlaying) {
		boolean isPlayingPlaylist = isServicePlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a connected cache service, a non-empty name, and a file existing at the path
	 * the service maps that name to.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * True for a non-null link that differs from lastFetchedUrl, including when nothing has been
	 * fetched yet.
	 */
	private boolean isTrackInfoChanged(String link) {
		return link != null && !link.equals(lastFetchedUrl);
	}

	/**
	 * Used when the app may not change system settings: it stores the pending action, explains
	 * with a dialog, and on OK opens the system write-settings screen for this package. The answer
	 * returns in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes through
	 * handleSaveRequest; declining clears the pending pair.
	 */
	private void handleWriteSettingsRequest(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Keeps the service's position in a newly loaded playlist that replaces the one it is playing
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service already holds this very playlist object, no remapping is
				// needed; otherwise a loaded list that does not match the service's list is not
				// handed over at all.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					// The service's index is kept if the loaded list has the same item there;
					// otherwise the current item is looked up by identity, then by uri. Example:
					// service at index 3 on item X, loaded list has X at 5, so the index becomes
					// 5. When no match is found, the loaded list keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's player state, so it reflects playback
				// already under way.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// A service with no playlist also receives the loaded list here, with its start
			// position reset to 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Helper method to show short pop-up message
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive the active colour from the toolbar theme; with no toolbar theme
	 * the previous active colour stays. The inactive colour is a contrast of the active one
	 * against that theme, or the same colour when there is no theme. Active goes on the transport
	 * buttons and the title and time text, inactive on the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeStyleId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeStyleId != 0) {
				color = ThemeUtils.readColor(ThemeUtils.themeFor(this, toolbarThemeStyleId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeStyleId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeStyleId != 0) {
			inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, toolbarThemeStyleId), activeColor);
		}
		ImageView imageView;

		// Apply swatch colors to view colors
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for type 1 only, that the device has a phone radio; each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
	 * broadcasts.
	 */
	private void startSetRingtone(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularRadio() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Helper method to set total time display
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	// Handles requests to play selected item
	private void playTrackAt(int position) {
		// The index is set before the service check, so without a service the row still becomes
		// current locally.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// Playback starts only when the adapter has an item at this position and a service is
		// connected; otherwise nothing else happens.
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play action and service class come from the connected service, and the index
			// travels as TRACK_INDEX.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Invalidate cached value
			trackTitleView = null;
			// When not bound, binding now lets onServiceConnected refresh the controls; a bound
			// service is reflected at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	// Helper method to set current time display
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	// Helper method to get name of event corresponding to this activity
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their names for toasts; any other type throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					nameResId = R.string.ringtone;
					break;
				case 2:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	// Helper method to set track title display
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, because refreshPlaybackUi and the
		// receivers compare it with the no-track string.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Helper method to update playlist from RSS
	private void expandPlaylist() {
		// The playlist template reaches the manager through the static setCurrentPlaylist, since the
		// intent carries only resource ids and the file name. The animation runs until
		// PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = SAMPLE_BAD7KUNI_PAGE;
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		Audio476135_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476135_track_files);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476135_track_titles);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476135_track_descriptions);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476135_track_types);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls back to the row
	 * saved by savePlaybackState, and then makes the one-time autoplay decision. Example:
	 * AutoPlayTrack 2 with the service stopped plays index 2 and resets autoPlayTrack; with the
	 * service playing this list, nothing plays but the request is still cleared.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476135));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recycler.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The position comes from getPreferences, the per-activity file written by
			// savePlaybackState, with 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// If player is stopped, or paused on a different playlist, start playing desired track
				if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither kind of autoplay request, return without touching the flags.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list position lives in
	 * the separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
	}

	// First looks inside preferences for saved value, otherwise checks playlist and service
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name is parsed with valueOf, with OFF as the default name, so the
			// playlist and service fallbacks below apply only when no preferences object exists.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same pattern as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to
			// SEQUENTIAL, and the fallbacks only without a preferences object.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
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

	/**
	 * Saves, for refreshAdapter to scroll back to, the first fully visible row, plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// Helper method to check to see if player service is already playing the current playlist
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no such permission, so
	 * the answer is true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE counts
	 * as none, which blocks setting a phone ringtone and hides its menu entry.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Spins the refresh action, or remembers to do so once the menu item exists
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		// refreshSpinning ends true only when the item was missing, which is the flag
		// onCreateOptionsMenu checks to start the spin later.
		refreshSpinning = startWhenReady;
	}

	/**
	 * Puts the bar and the current-time label back to zero, looking up the bar first if it was
	 * cleared.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears the pending flag, so creating the menu later does not restart the spin.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Redraws the transport area from the service. When it plays our playlist and is active, the
	 * bar takes the duration as its max and the position as progress, both times are formatted,
	 * and progressUpdater is posted while playing; a user drag seeks the service. Otherwise every
	 * control goes back to the no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces ours only when none is shown or it is the
					// no-track text, so a title from a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentTime = audioService.getPosition();
					String currentTimeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					int totalTime = audioService.getDuration();
					// -1 from getDuration means unknown and is shown as 0:00.
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act, because setProgress calls also fire this listener
						// with fromUser false and must not seek. The label follows the drag even
						// when the service is not on our list, but only our list is seeked.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when no service is connected or it plays another list: the bar is disabled
			// so drags cannot seek.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the save request is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.SAVE", null, this, Audio476135_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio476135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Visibility is forced back on because the blinker may stop while the time is hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads both modes through the preference-first getters, so the icons match what the options
	 * menu marks.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Starts playback of the track the user clicked
	@Override
	public final void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		playTrackAt(listIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the list index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. The track-info entry is added only for a non-null item, and
	 * the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476135_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return capabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen, a granted permission resumes the stored action through
	 * handleSaveRequest, which may next ask for storage permission; a refusal clears the stored
	 * action. Both stored values must be set, so a lost index ends the flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					handleSaveRequest(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Processes clicks from buttons and other controls
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist, with
					// player type 0 as on the other play paths.
					startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					// Record this for Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				// If service is already playing this playlist, send skip command to it
				// Otherwise update current playlist and redisplay it
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				// If service is already playing this playlist, send skip command to it
				// Otherwise update current playlist and redisplay it
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Shuffle toggles between its two states, announcing each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
				// with a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from onCreateItemContextMenu carry the list index as item id and the action as group id:
		// 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. An item id of -1 goes to the
		// superclass untouched.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem audioItem;
		Intent intent;
		switch (groupId) {
			case 6: {
				// Track info
				if (playlist != null) {
					audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						gettingTrackItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for gettingTrackItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case 1: {
				// Ringtone
				if (ringtoneEnabled) {
					// Without write-settings permission the flow first visits the system settings
					// screen; both paths store the pending type and index.
					if (canWriteSettings()) {
						handleSaveRequest(1, listIndex);
					} else {
						handleWriteSettingsRequest(1, listIndex);
					}
				}
				return true;
			}
			case 2: {
				// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(2, listIndex);
					} else {
						handleWriteSettingsRequest(2, listIndex);
					}
				}
				return true;
			}
			case 3: {
				// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(3, listIndex);
					} else {
						handleWriteSettingsRequest(3, listIndex);
					}
				}
				return true;
			}
			case 4: {
				// Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String messageToSend = buildNowPlayingText(audioItem);
							if (messageToSend.length() == 0) {
								messageToSend = getString(R.string.listening_to, AppResources.getLabel(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
			// Download-and-play: the play PendingIntent carries the index, playlist id, manager
			// prefix, optional title and a pending load intent for PLAYLIST_FILENAME. Each
			// PendingIntent gets its own IdGenerator request code so the two do not replace each
			// other.
			case 11: {
				// Download an item and play it when ready
				if (playlist != null) {
					audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476135_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio476135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pendingStart = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingStart == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With a bound cache service the call is direct; otherwise a DOWNLOAD
						// intent starts the service with the same autoplay intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingStart);
						} else {
							Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingStart);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			case 12: {
				// Queue download of an item
				if (playlist != null) {
					audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY false starts it.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			}
			case 13: {
				// Cancel downloading of an item
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrackAt(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause the item if it is the one currently playing
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && listIndex == playlist.getCurrentIndex()) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case 17: {
				// Stop the item if it is the one currently playing
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && listIndex == playlist.getCurrentIndex()) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case 18: {
				// Reset item to start
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// For the item the service is playing, the service also seeks to 0; for any
					// other item only the stored progress is reset, and only with a cache service.
					// The list is redrawn only when something was reset.
					if (playlist.matches(audioService.getPlaylist()) && listIndex == playlist.getCurrentIndex()) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(listIndex), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(listIndex), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				// Delete a previously cached item
				if (playlist != null) {
					audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent for
						// the item's uri starts it.
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
							return true;
						}
						intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476135_activity_title);
		// Inflate the toolbar music controls stub view
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Hook up play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Hook up pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Hook up previous track
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		// Hook up next track
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Hook up playlist with UI
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// recycler is used without null checks in several methods, so the layout must contain
		// R.id.recycler.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved only once; a value already set is kept.
		if (themeColor == -1) {
			themeColor = AppResources.resolveDefault(this);
		}
		// Restore dialog state and track info from previous instance
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A showing dialog or an unfinished fetch both mark track info as pending, which makes
			// the load below pass a max age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoPending = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Indicate which track to autoplay, if any
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Prevent autoplay if activity was started from notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Whichever of refreshAdapter and onServiceConnected first has both a playlist and a
		// service consumes this flag.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!Audio476135_PlaylistManager.isLoadingOrExpanding(this)) {
			// The boolean from Playlist.fromResources picks between the manager path and building
			// the playlist in place.
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476135_track_types, R.array.Audio476135_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normal starts pass the one-day max age; with track info pending the max age is
				// 0.
				refreshPlaylist(!showingTrackInfo && !trackInfoPending ? RSS_REFRESH_INTERVAL_MS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = SAMPLE_BAD7KUNI_PAGE;
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio476135_track_files, R.array.Audio476135_track_titles, R.array.Audio476135_track_descriptions, R.array.Audio476135_track_types);
				tracksExpander.mode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.owner = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation the saved flags are kept; only a fresh start recomputes them
				// while the manager is busy.
				needRefreshAction = playlistExpandable = Playlist.fromResources(this, R.array.Audio476135_track_types, R.array.Audio476135_track_files);
			}
			if (Audio476135_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Set volume control to refer to music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Set the dialog contents by inflating an XML file, but do not bind any values yet
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the task and clears the fetch state, so
				// the item is no longer saved as pending.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel the running metadata task
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// With the item stored, startRefreshAnimation can expand it directly.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so the rebuilt list can scroll back
				// to it.
				savePlaybackState();
				expandPlaylist();
				// Record this for Analytics
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String nowPlayingText = "";
				// Share text prefers what the service plays: its title unless it is the no-track
				// text, plus the uri of a remote item. With the service idle it uses the
				// playlist's current item, and with nothing at all the app label.
				if (audioService != null && audioService.isActive()) {
					String serviceText = audioService.getTrackTitle();
					if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String messageToSend = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppResources.getLabel(this, themeColor)) : nowPlayingText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so these items also reach the superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// A missing title shows the no-title string; each optional field shows or hides its
			// heading, divider and text together, so an empty field leaves no empty heading
			// behind.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Fill in the optional heading/text view pairs with the remaining metadata
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position of the description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text has been laid out.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch by item kind. Live streams fetch their page only when the uri
			// differs from lastFetchedUrl; otherwise the dialog opens with empty Shoutcast data.
			// Assets are read from the APK, inside playlist.folder when set. Anything else is
			// read remotely. Every failure removes the progress dialog.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Only fetch the station page again if it differs from the last one
					if (isTrackInfoChanged(item.uri)) {
						gettingTrackItem = item;
						HtmlFetchTask.ResponseCallback fetchCallback = new HtmlFetchTask.ResponseCallback() {
							@Override
							public final void onResponseReady(ShoutcastInfo shoutcastInfo) {
								onTrackInfoLoaded(item, shoutcastInfo);
							}

							@Override
							public final void onResponseError(int errorCode) {
								pendingTask = null;
								gettingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};
						HtmlFetchTask fetchTask = new HtmlFetchTask(fetchCallback);
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
						return;
					}
					// Same uri as the last fetch: the dialog opens with empty station data and no
					// new request.
					onTrackInfoLoaded(item, ShoutcastInfo.empty());
					return;
				}
				gettingTrackItem = item;
				// Finishes the process once info has been collected about the item
				MediaMetadataTaskCallback callback = new MediaMetadataTaskCallback() {
					@Override
					public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
						pendingTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// Metadata from the file wins; an empty title or description
									// falls back to the playlist item's own text.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public final void onIOException(IOException e) {
						pendingTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				};
				// Local items are read from the APK assets, anything else through
				// RemoteMetadataTask with the uri.
				if (item.isLocal()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					pendingTask = assetTask;
					try {
						String mediaLink = item.uri;
						// If there's an audio subfolder, add that prefix
						String audioFolder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves the uri as is.
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + mediaLink : mediaLink;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch, for example after recreation without one: the progress dialog is
			// removed straight away.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio476135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(RSS_REFRESH_INTERVAL_MS);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves details of current metadata so activity can be resurrected
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastFetchedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset is read from the view here and also kept in
				// trackInfoScrollY.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Connect to playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Player type 0 is sent here as on the play paths.
			Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever no binding is held.
		if (!cacheBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Register receivers
		if (audioReceiver == null) {
			// All five player broadcasts go to one receiver that switches on the action.
			IntentFilter audioFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Redraws from whatever service state is known now; onServiceConnected refreshes again
		// once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio476135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel any cache updater that may be running
		if (cacheSyncTask != null) {
			// A sync still running is cancelled, so its onPostExecute does not redraw the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is reset together with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Invalidate cached values
		trackTitleView = null;
		// The bar is cleared so refreshPlaybackUi and resetSeekBar look it up again.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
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
	 * Receives the ringtone service's success and error broadcasts; neither branch changes any
	 * state.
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

	/**
	 * Handles manager results: a loaded or expanded playlist replaces ours, keeps the stored
	 * modes, is merged into the service and redrawn; a failed load starts an expansion; an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// plays one matching the old list, so it should follow the new one.
				boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio476135_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// playlist now refers to the loaded list, so the isSameAs check in
					// mergeLoadedPlaylist compares the service's list with this new object.
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// Save the merged playlist in case it was placed into the service
					savePlaylist();
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio476135_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the spinner stops on every
				// PLAYLIST_EXPANDED.
				stopRefreshAnimation();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
				// started.
				String statusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * Mirrors player broadcasts in the controls: state changes, seeks, now-playing text and error
	 * messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service plays a playlist that does not match
			// ours, so another list cannot change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
				// Each state change runs the cache sync again, so the rows pick up the new
				// PLAYING, PAUSED or STREAMING state.
				startCacheSync();
				String stateString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing shows pause and resets the time, so the controls react before
					// sound starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and shows play.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Blank out the title unless it already says "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing does a full refresh, which also restarts progressUpdater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Redrawn for every state so row icons follow the player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A seek broadcast moves the bar and label to the reported position, 0 when
					// the extra is absent.
					int seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a new text arriving while stopped
				// blanks the title unless it already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and the services through this reference when it runs.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio476135 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Takes the playlist and service references once, then walks every item until done or
			// cancelled.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean itemsUpdated = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change takes effect on the next sync.
				boolean cachingEnabled = CacheSettings.isKeepCached();
				boolean queueDownloadEnabled = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean servicePlayingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// servicePlayingPlaylist false keeps the current-item step below from running.
					AudioItem currentItem = servicePlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameTrack(currentItem);
							// If item is already cached, then determine its status
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A kept item stays kept only while caching is on and its file
								// exists; turning caching off unkeeps every kept item. A
								// downloaded, unkept item becomes kept when both hold, and
								// otherwise drops to NONE.
								if (cacheItem.kept) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setKept(uri, false);
										itemsUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setKept(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsUpdated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED item that is downloadable and
								// not live is queued again; a row marked PLAYING or STREAMING that
								// is no longer the service's item becomes STOPPED.
								if (queueDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlayingPlaylist || !sameItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemsUpdated = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player; in any other player state it is left as it is.
							if (servicePlayingPlaylist && sameItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								itemsUpdated = true;
							}
						}
					}
				} else {
					// Without a player only the kept and downloaded states are reconciled; play
					// states are not touched.
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.kept) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setKept(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setKept(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsUpdated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True when any item's cache state changed, which decides whether the list is redrawn.
			return new Boolean(itemsUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when something changed, the task was not cancelled and the
			// list exists.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
