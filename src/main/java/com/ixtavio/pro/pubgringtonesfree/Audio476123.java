/*
 * Runs a screen that lists this screen's audio tracks, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * download it or view its metadata. onCreate either builds the playlist straight from resource
 * arrays or asks Audio476123_PlaylistManager to load or expand it; the result comes back as a
 * local broadcast that PlaylistManagerReceiver installs into the playlist field, the adapter and
 * the service. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. The fields playlist, audioService and
 * audioCacheService are shared by the click handlers, the receivers, the service callbacks and the
 * background CacheSyncTask. Permission requests, dialogs and metadata fetches keep their in-flight
 * state in fields so the flow can resume after a callback or after the activity is recreated.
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
 * Registers itself as the click listener for the player buttons and as the adapter's item-click
 * and context-menu callback, so one object receives every user action on the list and the
 * controls.
 */
public class Audio476123 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	static private boolean defaultFlag=true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Only written in onToolbarSwatchReady when the swatch colour is not -1; it then becomes the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last put in the title view, even when the view was not found; it is saved
	 * in the bundle and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null until the first bind
	 * completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart registers and sets it, onStop unregisters and
	 * nulls it, so onStart never registers a second copy.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected of cacheConnection until onServiceDisconnected or onStop, and
	 * checked in onStart to avoid binding twice.
	 */
	private boolean cacheServiceBound;
	/**
	 * Left null when the cache service is not bound; the context menu actions then fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio476123.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers are registered through it, so they only see
	 * broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		// Only one sync is tracked at a time; cancel(true) asks the old task to stop its loop, and
		// its onPostExecute skips the list refresh once isCancelled is true.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference from its background
		// thread, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/** Brings the cache state of every playlist item in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Points back at the activity whose playlist and services the background pass reads and
		 * whose list it redraws.
		 */
		Audio476123 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			// The playlist and service are read into locals once, so the loop keeps working on the
			// same list even if the fields are reassigned while it runs.
			Playlist list = activity.playlist;
			AudioService service = activity.audioService;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				// Both settings are read once per pass; cacheEnabled decides whether a finished
				// download may be kept, downloadAllowed whether queued items are pushed to the
				// download queue.
				boolean cacheEnabled = CacheSettings.isKeepCached();
				boolean downloadAllowed = CacheSettings.isAutoDownload();
				if (service != null) {
					// When the service plays another playlist, currentItem is the empty item, so
					// no entry of this list is treated as the one playing.
					boolean isCurrentPlaylist = list.matches(service.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					changed = false;
					// isCancelled is checked before each item, so a cancelled pass stops at the
					// next entry rather than finishing the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioitem = list.getItem(i);
						if (audioitem != null) {
							String uri = audioitem.uri;
							boolean isCurrentItem = audioitem.isSameTrack(currentItem);
							// Only uris the cache service tracks go through the kept and
							// downloaded rules; untracked items can still be updated by the
							// current-item block below.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
								// A kept item stays kept only while caching is on and its file is
								// still on disk; for example with caching turned off, kept true
								// becomes false and the row is redrawn.
								if (cacheitem.kept) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheitem.path))) {
										activity.audioCacheService.setKept(uri, false);
										changed = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheitem.path)) {
										activity.audioCacheService.setKept(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is taken from the cacheitem fetched above, and decides
								// whether the item is queued for download or marked as stopped.
								CacheItem.CacheState cachestate = cacheitem.state;
								// Queued items are handed to the download queue only when auto
								// download is allowed, the item is downloadable and its source is
								// not a live stream.
								if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
									if (audioitem.isDownloadable() && !audioitem.source.isLive()) {
										activity.audioCacheService.enqueueDownload(audioitem.uri);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item the service is on gets its state from the player: STREAMING
							// or PLAYING while it plays, PAUSED while paused; in any other player
							// state continue leaves its cache state untouched.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService audiocacheservice;
								CacheItem.CacheState newState;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										audiocacheservice = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										audiocacheservice = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!service.isPaused()) {
										continue;
									}
									audiocacheservice = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								audiocacheservice.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound AudioService only the kept and downloaded rules run; each
					// continue skips the redraw flag when the item needed no change.
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioitem = list.getItem(i);
						if (audioitem != null) {
							String uri = audioitem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
								if (cacheitem.kept) {
									if (cacheEnabled && activity.cachedFileExists(cacheitem.path)) {
										continue;
									}
									activity.audioCacheService.setKept(uri, false);
								} else {
									if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheitem.path)) {
										activity.audioCacheService.setKept(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService svc = activity.audioCacheService;
			}
			// The flag is read back in onPostExecute to decide whether the list must be redrawn.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// Runs on the main thread; the adapter is redrawn only for a pass that finished
			// uncancelled and changed at least one item.
			Boolean changed = (Boolean) obj;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * The running sync, replaced by startCacheSync and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; saved in the bundle and reapplied by a posted
	 * scrollTo when the dialog is filled again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the info dialog shows; they are filled by fillTrackInfo or
	 * the metadata callback and saved in the bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null while dialog 3 is waiting, parcelled into
	 * the bundle, and it makes onCreate treat a track info dialog as pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata or station task, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a track uri in differsFromLastHtml and stored in the bundle under
	 * "LastBad7Html"; volatile so a write from one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.fromResources reports the playlist must be expanded; the playlist then
	 * goes through the manager service, is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification; the first of
	 * onServiceConnected or refreshPlaylistAdapter that has both a playlist and a service consumes
	 * it and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu entry, present only when needRefresh kept it in the menu; its action view
	 * is expanded while a load or expansion runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is there; saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu entry is kept; set for expandable playlists and saved in the
	 * bundle.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel
	 * and saved in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows and hands to the service; it may be replaced by the service's own
	 * matching instance or by the manager's shared playlist.
	 */
	private Playlist playlist;
	private CacheHelper cacheCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppResources.resolveDefault, and the
	 * share actions pass it to AppResources.getLabel for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * The pending request code and track index survive the permission dialogs, the system settings
	 * screen and the permission callback; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private Toast toastText = null;
	/**
	 * accentTint colours the play, pause, prev, next, title and time views; tintColor colours the
	 * inactive shuffle and repeat indicators; both keep these start values until applyThemeColors
	 * runs.
	 */
	private int accentTint = -536870913;
	private int tintColor = -536870913;
	/**
	 * audioBound is set once the connection arrives; audioBinding is set as soon as bindService is
	 * called so onStart does not bind again while a bind is pending; onStop clears both after
	 * unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * These feature switches start enabled; they decide which context menu entries are added and
	 * whether the matching actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	/**
	 * Flipped on every blink tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; background callbacks use it to
	 * touch dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra on a fresh launch, -1 otherwise; it
	 * takes priority over autoPlayOnStart and is consumed once.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// The service is taken from the binder's serviceReference; the null checks below cover
			// a reference that yields no service.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
			audioBound = true;
			// The controls are refreshed before the playlists are reconciled so they reflect the
			// service's state as soon as the bind arrives.
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startStatusBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				if (playlist1 != null && playlist1.size() != 0) {
					// When the service already holds a matching non-empty playlist, the screen
					// adopts the service's instance so the adapter and the player share one
					// current index and state.
					if (playlist.matches(playlist1)) {
						playlist = playlist1;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistadapter != null) {
							playlistadapter.setPlaylist(playlist1);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given this screen's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto play is allowed when the service is idle, or paused on some other playlist;
				// for example a service paused on this same playlist gives false, leaving resume
				// to the user.
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					// Both auto play requests are cleared here so they fire at most once, even
					// though refreshPlaylistAdapter checks them too.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFileName("audio_cache.dat");
			// startCacheSync runs after both file calls, so the sync sees the entries they load.
			audioCacheService.loadAndMerge("Audio476123_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheServiceBound = false;
			// The cache service fields are dropped when the connection is lost; the next onStart
			// binds again because cacheServiceBound is false.
			cacheCallback = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible; it runs while playback
	 * is paused and stopStatusBlink leaves the view visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				TextView textview;
				if (blinkVisible) {
					textview = currentTimeView;
					textview.setVisibility(View.VISIBLE);
				} else {
					textview = currentTimeView;
					textview.setVisibility(View.INVISIBLE);
				}
				blinkVisible=!blinkVisible;
			}
		}
	});



	/**
	 * Stores the pending pair first, because the permission dialog or system request finishes in a
	 * callback that only has the fields. When storage access is already granted the ringtone is
	 * set at once, mapping request codes 1, 2 and 3 to ringtone types 1, 2 and 4;
	 * onRequestPermissionsResult uses the same mapping.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
		// external storage is still missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system says a rationale should be shown, the user first sees the
			// explanation and the system request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface, int i) {
						switch (i) {
						// -1 is the dialog's positive button and -2 its negative one; only OK goes
						// on to the system request, any other button or a cancel drops the pending
						// pair.
						case -1:
							ActivityCompat.requestPermissions(Audio476123.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestCode);
							break;

						case -2:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			} else {
				// The answer arrives in onRequestPermissionsResult with this requestCode.
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
				return;
			}
		}
		switch (requestCode) {
		default:
			break;
		case 1:
			setRingtoneFor(trackIndex, 1);
			break;
		case 2:
			setRingtoneFor(trackIndex, 2);
			break;
		case 3:
			setRingtoneFor(trackIndex, 4);
			break;
		}
		// The request was served synchronously, so nothing remains pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds the shared text as the title followed by the non-empty parts of artist, album and
	 * year in brackets, then formats it with listening_to. For example title "T", artist "A" and
	 * year "Y" give "T (A, Y)"; only album "B" gives "T (B)". Remote items get their uri appended
	 * after a space, and an item without a title uses its uri alone.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		String s = "";
		if (audioitem != null) {
			String s2 = audioitem.title;
			if (s2 != null && s2.length() > 0) {
				String s5 = audioitem.artist;
				String s6 = audioitem.album;
				String s7 = audioitem.year;
				boolean flag = s5 != null && s5.length() > 0;
				boolean flag1 = s6 != null && s6.length() > 0;
				boolean flag2 = s7 != null && s7.length() > 0;
				if (flag || flag1 || flag2) {
					String s9 = s2 + " (";
					if (flag) {
						String s11 = s9 + s5;
						s9 = flag1 ? s11 + ", " + s6 : s11;
						if (flag2) {
							s9 = s9 + ", " + s7;
						}
					} else if (!flag1) {
						if (flag2) {
							s9 = s9 + s7;
						}
					} else {
						s9 = s9 + s6;
						if (flag2) {
							s9 = s9 + ", " + s7;
						}
					}
					s2 = s9 + ")";
				}
				if (audioitem.isRemote()) {
					s = (s2.length() > 0 ? s2 + " " : s2) + audioitem.uri;
				} else {
					s = s2;
				}
			} else {
				String s18 = audioitem.uri;
				if (s18 != null && s18.length() > 0) {
					s = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing the maximum age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromCache(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.action.LOAD", null, this, Audio476123_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", Audio476123.PLAYLIST_PREFS_FILENAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream: with station data the title gains the station
	 * name after a blank line and the status, listener, peak, max and bitrate lines become the
	 * station text; artist, album and year are blanked so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
		String s;
		// The empty info is recognised by reference against ShoutcastInfo.empty(), which the error
		// paths pass in.
		if (info != null && info != ShoutcastInfo.empty()) {
			String s1 = System.getProperty("line.separator");
			// For example a track titled "R" on a station named "S" gives "R", two line
			// separators, then "S".
			trackInfoTitle = info.getStationName().length() > 0 ? track.title + s1 + s1 + info.getStationName() : track.title;
			s = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(s1)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s1)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s1)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = track.title;
			s = "";
		}
		trackInfoShoutcast = s;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called from task callbacks that may run off the main thread, so the task fields are cleared
	 * at once and the dialog work is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// removeDialog drops the progress dialog so the next showDialog(3) creates it
					// again and onPrepareDialog starts a new fetch.
					removeDialog(3);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(track.uri);
				}
			});
		}
	}

	/**
	 * True when the service's playlist matches this screen's list, whatever the player state;
	 * callers add their own isPlaying or state checks.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Mode 0 is the private mode; this file holds the shuffle and repeat choices under a fixed
	 * name, apart from the per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL when none is stored; the fallbacks below the
	 * lookup are reached only when getPrefs returns null, and valueOf throws if the stored text is
	 * not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		android.content.SharedPreferences sharedpreferences = getPrefs();
		Playlist.ShuffleMode shufflemode = null;
		if (sharedpreferences != null) {
			shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	/**
	 * Same lookup as the shuffle mode: the stored value, OFF by default, with the playlist, the
	 * service and then OFF as fallbacks only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		android.content.SharedPreferences sharedpreferences = getPrefs();
		Playlist.RepeatMode repeatmode = null;
		if (sharedpreferences != null) {
			repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else
			if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	/**
	 * Builds an unexpanded playlist carrying the current shuffle and repeat preferences, parks it
	 * in the manager's shared slot and asks the manager to expand it from the resource arrays and
	 * save the result. PlaylistManagerReceiver installs it on PLAYLIST_EXPANDED and stops the
	 * refresh animation.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476123_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio476123/playlist_906522_714185_476123";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.owner = getClass().getName();
		// The shared playlist is set before startService so the manager finds it when it handles
		// EXPAND.
		Audio476123_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476123_track_files);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476123_track_titles);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476123_track_descriptions);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476123_track_types);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", Audio476123.PLAYLIST_PREFS_FILENAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState. Auto play is handled here only when the service is already
	 * connected; otherwise onServiceConnected does it.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476123));
			} else {
				PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistadapter != null) {
					playlistadapter.setPlaylist(playlist);
				}
			}
			android.content.SharedPreferences sharedpreferences = getPreferences(0);
			if (sharedpreferences != null) {
				int i = sharedpreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(i);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||, so this reads: the service is idle, or it is
					// paused on a playlist other than this one.
					if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else
				if (autoPlayOnStart) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's player state and its current index;
	 * NO_POSITION, given when no row is fully visible, is stored as row 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			android.content.SharedPreferences sharedpreferences = getPreferences(0);
			if (sharedpreferences != null) {
				android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its shared slot before asking it to write
	 * the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.action.SAVE", null, this, Audio476123_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", Audio476123.PLAYLIST_PREFS_FILENAME);
		Audio476123_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the button code; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * statusText is updated even when the view cannot be found, so a later refresh or bundle save
	 * still sees the latest title.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Pause is shown only when isPlaying is set and the service is on this playlist; otherwise play is
	 * shown. Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		// Views are looked up lazily and cached; trackTitleView and seekBar are dropped in onStop
		// and looked up again on the next use.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * With -1 the accent is read from the toolbar theme; if that attribute does not resolve,
	 * accentTint keeps its previous value. tintColor is the contrast of the accent against the
	 * toolbar theme, and falls back to the accent itself when the theme is missing.
	 */
	private void applyThemeColors(int i) {
		if (i == -1) {
			int j = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (j != 0) {
				i = ThemeUtils.readColor(ThemeUtils.themeFor(this, j));
				accentTint = i;
			}
		} else {
			accentTint = i;
		}
		tintColor = accentTint;
		int l = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (l != 0) {
			tintColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, l), accentTint);
		}
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview1 = (ImageView) findViewById(R.id.pause);
		if (imageview1 != null) {
			imageview1.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(accentTint);
		}
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null) {
			textview1.setTextColor(accentTint);
		}
		ImageView imageview2 = (ImageView) findViewById(R.id.prev);
		if (imageview2 != null) {
			imageview2.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview3 = (ImageView) findViewById(R.id.next);
		if (imageview3 != null) {
			imageview3.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview4 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview4 != null) {
			imageview4.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview5 = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview5 != null) {
			imageview5.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview2 = (TextView) findViewById(R.id.time_total);
		if (textview2 != null) {
			textview2.setTextColor(accentTint);
		}
	}

	/**
	 * Shows the idle state when no service is on this playlist. Otherwise it sets the seek bar
	 * range to the duration and fills the position and time texts, starts the once-a-second
	 * progress polling while playing, and installs the seek listener.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				// recyclerView is set in onCreate, before any path that reaches this method.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing is shown yet or the
					// no_track text is shown, so text delivered by NOW_PLAYING_TEXT_CHANGED is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position=audioService.getPosition();
					String s;
					// -1 from the service means no position is known yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					int k=audioService.getDuration();
					String s1;
					if (k != -1) {
						s1 = TimeFormatter.format(k);
					} else {
						s1 = "0:00";
					}
					setTotalTimeText(s1);
					if (audioService.isPlaying()) {
						// The first poll runs one second later; progressUpdater then reschedules
						// itself while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// fromUser skips the setProgress calls made by the poller and the
						// broadcasts, so only drags by the user cause seeks; the time text follows
						// the drag even when the service is on another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
		}
	}

	/**
	 * Expands the refresh item's action view while a load runs; when the menu is not built yet the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean flag;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			flag = false;
		} else {
			flag = true;
		}
		startProgressWhenReady = flag;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False for a null uri and for one equal to lastHtml.
	 */
	private boolean differsFromLastHtml(String s) {
		return s != null && !s.equals(lastHtml);
	}

	/**
	 * Resolves the stored path through the cache service and checks the file on disk; false when
	 * the service is not bound or the path is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the neutral tint and SHUFFLE the accent tint; other
	 * values reset the icon and neutral tint and return.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int i;
			switch (shufflemode) {
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				i = tintColor;
				break;

			case SHUFFLE:
				i = accentTint;
				break;

			default:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the neutral tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			int i;
			switch (repeatmode) {
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				i = tintColor;
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				i = accentTint;
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				i = accentTint;
				break;

			default:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist or the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModePref());
		updateRepeatIndicator(getRepeatModePref());
	}

	/**
	 * Applies the mode to the service and the local playlist when present, updates the indicator,
	 * stores it and shows the message; a null or empty message shows no toast, as the menu entries
	 * use.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIndicator(repeatmode);
		android.content.SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen. When the service holds the same instance it is not shuffled a second
	 * time; for example with one shared object only playlist.shuffle runs.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist1 = null;
		if (audioService != null) {
			playlist1 = audioService.getPlaylist();
		}
		if (playlist1 != null) {
			playlist1.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist1.isSameAs(playlist))) {
				playlist1.shuffle();
			}
		}
		updateShuffleIndicator(shufflemode);
		android.content.SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Creates the toast once, with LENGTH_SHORT, and reuses it; empty or null text is ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toastText == null) {
				toastText = Toast.makeText(this, "", 0);
			}
			if (toastText != null) {
				toastText.setText(s);
				toastText.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_"+"event";
	}

	/**
	 * Types 1, 2 and 4 match the RingtoneManager values for ringtone, notification and alarm; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int i) {
		switch (i) {
		default:
			throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(i).toString());

		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);
		}
	}

	/**
	 * From API 23 changing system sounds needs the WRITE_SETTINGS special access, granted on a
	 * settings screen; earlier versions need no check here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE, a device without a phone radio; a missing TelephonyManager
	 * is treated as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		return telephonymanager == null || telephonymanager.getPhoneType() != 0;
	}

	/**
	 * Stores the pending pair and asks the user to open the write-settings screen; OK starts it
	 * with request code 50, and onActivityResult continues with the storage permission if access
	 * was given.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int i) {
				switch (i) {
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
					startActivityForResult(intent, 50);
					break;

				case -2:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Marks the index as current, then starts the service's play action with TRACK_INDEX. If the
	 * service is not bound yet it is bound, and the connection callback refreshes the controls;
	 * otherwise they are refreshed now. Nothing plays when the adapter has no item at that index
	 * or no service is connected.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		AudioItem audioitem = null;
		PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistadapter != null) {
			audioitem = (AudioItem) playlistadapter.getItem(i);
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", i);
			startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, 1);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the index is valid,
	 * the item is not a live stream, and for a ringtone that the device has telephony; each
	 * failure shows its own toast. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioitem = playlist.getItem(trackIndex);
				}
				if (audioitem != null) {
					if (audioitem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getRingtoneTypeName(ringtoneType)
						}), 1).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(ringtoneType)
			}), 1).show();
		}
	}

	/**
	 * Installs list into the service. When the service holds a different instance that matches
	 * list, the service's position is carried over: its index is reused if list has the same item
	 * there, otherwise the current item is found by item and then by uri. For example index 3 with
	 * item X, and X at 5 in list, gives current index 5. The player state is copied whenever the
	 * service had a playlist.
	 */
	private void syncServicePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// Callers pass the playlist field, so comparing with the field is the same as
				// comparing with list.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(list)) {
						// A service playing an unrelated playlist keeps it; only matching lists
						// are swapped in.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(list.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Used on Stopped: the bar and the current time go back to zero, the total time is kept.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Stopping may leave the view in its hidden phase, so it is made visible again.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second while it plays; it stops rescheduling when the
	 * service stops playing, and does nothing once audioService or seekBar is null, as after
	 * onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			label0:
			{
				int i;
				if (audioService == null) {
					return;
				}
				if (seekBar == null) {
					break label0;
				}
				i = audioService.getPosition();
				// -1 means no position; the text shows 0:00.
				if (i == -1) {
					seekBar.setProgress(i);
					setCurrentTimeText("0:00");
				} else {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
			}
			return;
		}
	};
	/**
	 * The file the manager loads from and saves this screen's playlist to; used by load, save,
	 * expand and the reload intent attached to downloads.
	 */
	private static final String PLAYLIST_PREFS_FILENAME = "Audio476123_playlist.json";

	/**
	 * Handles the player controls: play, pause and stop go to the service; prev and next go
	 * through the service only when it is on this playlist and otherwise just move the local
	 * current index; the two indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			if (i == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist first so the track index sent with the
					// play action refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int j;
					if (playlist != null) {
						j = playlist.getCurrentIndex();
					} else {
						j = 0;
					}
					intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", j);
					intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
					startService(intent1);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else {
				int k;
				if (i == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else if (i == R.id.prev) {
					if (isPlayingCurrentPlaylist()) {
						Intent intent2 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent2);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
				} else if (i == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						Intent intent3 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent3);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
						if (adapter1 != null) {
							adapter1.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
				} else if (i == R.id.indicator_shuffle) {
					// The toggle reads the stored preference, so it follows the indicator rather
					// than the playlist field.
					if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
						k = R.string.audio_shuffle_is_on;
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(k));
					} else {
						k = R.string.audio_shuffle_is_off;
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(k));
					}
				} else if (i == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
					// own message.
					Playlist.RepeatMode repeatmode = getRepeatModePref();
					switch (repeatmode) {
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
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476123_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the controls and list, restores dialog and title state from the bundle, then picks
	 * where the playlist comes from based on whether the manager is already working and whether
	 * the resources need expanding.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476123_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			viewstub.setInflatedId(-1);
			android.view.View view = viewstub.inflate();
			if (view == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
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
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.next);
		if (imagebutton1 != null) {
			imagebutton1.setOnClickListener(this);
		}
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton2 != null) {
			imagebutton2.setOnClickListener(this);
		}
		ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton3 != null) {
			imagebutton3.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppResources.resolveDefault(this);
		}
		// true when a track info dialog was showing or being loaded before the restart
		boolean flag;
		if (bundle != null) {
			flag = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag;
			lastHtml = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A fetch that was running before recreation also counts as a pending track info
			// dialog.
			if (gettingTrackInfo != null) {
				flag = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			flag = false;
		}
		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch; after recreation the bundle path
			// leaves it at -1.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayOnStart = bundle == null && !fromNotification;
		// When the manager is idle this screen starts the work itself; when it is busy, its
		// broadcast will deliver the playlist.
		if (!Audio476123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476123_track_types, R.array.Audio476123_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; when a track info dialog is showing or pending, 0 is
				// passed as the maximum age instead.
				loadPlaylistFromCache(!showingTrackInfo && !flag ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built in memory from the resource arrays
				// and attached to the list straight away.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.playlistKey = "Audio476123/playlist_906522_714185_476123";
				playlistexpander = playlistexpander.withResources(this, R.array.Audio476123_track_files, R.array.Audio476123_track_titles, R.array.Audio476123_track_descriptions, R.array.Audio476123_track_types);
				playlistexpander.mode = Playlist.ExpandMode.AUTOMATIC;
				playlistexpander.shuffleMode = getShuffleModePref();
				playlistexpander.repeatMode = getRepeatModePref();
				playlistexpander.owner = getClass().getName();
				playlist = playlistexpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A fresh launch recomputes whether the playlist is expandable; after recreation the
			// bundled values stand, and the spinner is restarted if expansion is still running.
			if (bundle == null) {
				playlistExpandable = Playlist.fromResources(this, R.array.Audio476123_track_types, R.array.Audio476123_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio476123_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null)
		displayRotation = display.getRotation();
		// Theme colours are applied now; onToolbarSwatchReady applies the swatch colours once they
		// are known.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being rebuilt for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		// -1 means no toolbar colour, so the controls' background stays as it is. The tints are
		// still applied from iconColor.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog 2 shows the track info view and clears showingTrackInfo on OK or cancel; dialog 3 is
	 * an indeterminate progress whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		default:
			return super.onCreateDialog(i);

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int i1) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}
			}).create();

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// Cancelling the progress stops the task, forgets the track and removes the
					// dialog so the next request builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return progressdialog;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Puts share on the action bar and keeps the refresh entry only while needRefresh holds,
	 * replaying a refresh animation requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnActionBar) {
			MenuItem menuitem1 = menu.findItem(R.id.share);
			if (menuitem1 != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				menuitem1.setShowAsAction(2);
				if (menuitem1 != null) {
					menuitem1.setShowAsAction(2);
					menuitem1.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored preferences each time
	 * the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				MenuItem menuitem2 = submenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuitem2 != null) {
					menuitem2.setChecked(true);
				}
			}
		}
		MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
		if (menuitem1 != null) {
			SubMenu submenu1 = menuitem1.getSubMenu();
			if (submenu1 != null) {
				Playlist.RepeatMode repeatmode = getRepeatModePref();
				int i = R.id.repeat_mode_off;
				switch (repeatmode) {
				case ONE_TRACK:
					i = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					i = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem menuitem3 = submenu1.findItem(i);
				if (menuitem3 != null) {
					menuitem3.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * flag2 marks actions handled here; the two shuffle entries apply the mode but leave flag2
	 * false, so their result comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag2;
		switch (menuitem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			flag2 = true;
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt from resources.
			savePlaybackState();
			loadPlaylistFromResources();
			getEventName();
			getActivityTitleForAnalytics();
			flag2 = true;
			break;
		// The repeat entries need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				flag2 = true;
				break;
			}
			flag2 = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				flag2 = true;
				break;
			}
			flag2 = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				flag2 = true;
				break;
			}
			flag2 = false;
			break;
		// Builds the share text from the service's current track title, skipping the no_track
		// text, and appends the uri of a remote item. Without a loaded track it uses the
		// playlist's current item, and with nothing at all the app label.
		case R.id.share:
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String s4 = audioService.getTrackTitle();
				if (s4 != null && s4.length() > 0 && !s4.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, s4);
				}
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isRemote()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = buildNowPlayingText(playlist.getCurrentItem());
			}
			String s1 = s.length() == 0 ? getString(R.string.listening_to, AppResources.getLabel(this, accentColor)) : s;
			Intent intent3 = new Intent("android.intent.action.SEND");
			intent3.setType("text/plain");
			intent3.putExtra("android.intent.extra.TEXT", s1);
			startActivity(intent3);
			flag2 = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			flag2 = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			flag2 = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent4);
			}
			flag2 = true;
			break;
		default:
			flag2 = false;
			break;
		}
		if (!flag2) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * For dialog 2, each info row hides its heading, divider line and text when its value is
	 * empty. For dialog 3 it starts the fetch: station data for a live stream, asset metadata for
	 * a local file and remote metadata otherwise, each ending by showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		if (i == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textview != null) {
					textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view1 = trackInfoView.findViewById(R.id.artist_line);
				TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textview1 != null) {
						textview1.setText(trackInfoArtist);
						textview1.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textview1 != null) {
						textview1.setVisibility(View.GONE);
					}
				}
				View view2 = trackInfoView.findViewById(R.id.album_heading);
				View view3 = trackInfoView.findViewById(R.id.album_line);
				TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						view3.setVisibility(View.VISIBLE);
					}
					if (textview2 != null) {
						textview2.setText(trackInfoAlbum);
						textview2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
					if (textview2 != null) {
						textview2.setVisibility(View.GONE);
					}
				}
				View view4 = trackInfoView.findViewById(R.id.year_heading);
				View view5 = trackInfoView.findViewById(R.id.year_line);
				TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view4 != null) {
						view4.setVisibility(View.VISIBLE);
					}
					if (view5 != null) {
						view5.setVisibility(View.VISIBLE);
					}
					if (textview3 != null) {
						textview3.setText(trackInfoYear);
						textview3.setVisibility(View.VISIBLE);
					}
				} else {
					if (view4 != null) {
						view4.setVisibility(View.GONE);
					}
					if (view5 != null) {
						view5.setVisibility(View.GONE);
					}
					if (textview3 != null) {
						textview3.setVisibility(View.GONE);
					}
				}
				View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
				View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view6 != null) {
						view6.setVisibility(View.VISIBLE);
					}
					if (view7 != null) {
						view7.setVisibility(View.VISIBLE);
					}
					if (textview4 != null) {
						textview4.setText(trackInfoShoutcast);
						textview4.setVisibility(View.VISIBLE);
					}
				} else {
					if (view6 != null) {
						view6.setVisibility(View.GONE);
					}
					if (view7 != null) {
						view7.setVisibility(View.GONE);
					}
					if (textview4 != null) {
						textview4.setVisibility(View.GONE);
					}
				}
				View view8 = trackInfoView.findViewById(R.id.description_heading);
				View view9 = trackInfoView.findViewById(R.id.description_line);
				TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view8 != null) {
						view8.setVisibility(View.VISIBLE);
					}
					if (view9 != null) {
						view9.setVisibility(View.VISIBLE);
					}
					if (textview5 != null) {
						textview5.setText(trackInfoDescription);
						textview5.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling now could be limited by the old content height.
							scrollview.post(new Runnable() {

								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (view8 != null) {
						view8.setVisibility(View.GONE);
					}
					if (view9 != null) {
						view9.setVisibility(View.GONE);
					}
					if (textview5 != null) {
						textview5.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (i == 3) {
			// Copied into a final local so the callbacks below keep the track even after
			// gettingTrackInfo is cleared.
			final AudioItem track = gettingTrackInfo;
			if (track != null) {
				if (track.source.isLive()) {
					if (differsFromLastHtml(track.uri)) {
						gettingTrackInfo = track;
						HtmlFetchTask.ResponseCallback shoutcastcallback = new HtmlFetchTask.ResponseCallback() {

							@Override
							public final void onResponseReady(ShoutcastInfo info) {
								showTrackInfo(track, info);
							}

							@Override
							public final void onResponseError(int errorCode) {
								showTrackInfo(track, ShoutcastInfo.empty());
							}
						};
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(shoutcastcallback);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { track.uri });
						return;
					}
					// A uri equal to lastHtml is not fetched again; the dialog opens without
					// station data.
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}
				gettingTrackInfo = track;
				MediaMetadataTaskCallback remotemetadatacallback = new MediaMetadataTaskCallback() {

					@Override
					public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = description != null && description.length() > 0 ? description : track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					@Override
					public final void onIOException(IOException e) {
						// A read failure is reported as empty metadata, so the dialog still opens
						// with the track's own title and description.
						onMetadataReceived(null, null, null, null, null);
					}
				};
				if (track.isLocal()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(remotemetadatacallback);
					trackInfoTask = assetMetadataTask;
					try {
						String s5 = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder, a slash and the uri; for example folder "f"
						// and uri "t.mp3" give "f/t.mp3", while a null or empty folder leaves the
						// uri as is.
						String s6 = folder != null && !"".equals(folder) ? folder + "/" + s5 : s5;
						// openFd throws for a missing asset or one stored compressed; the catch
						// below then shows the info dialog with the track's own fields.
						assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(s6) });
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(track, ShoutcastInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(remotemetadatacallback);
				trackInfoTask = remoteMetadataTask;
				remoteMetadataTask.execute(new String[] { track.uri });
				return;
			}
			// Without a track to fetch, the progress dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The item id is the track index and the group id picks the action. Ringtone, notification and
	 * alarm need write-settings access first, then storage permission; share builds a SEND intent;
	 * groups 11 to 19 download, play, pause, stop, rewind or delete the track's cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		// -1 means the item carries no track index, so the superclass handles it.
		if (i != -1) {
			int j = menuitem.getGroupId();
			if (j != 6) {
				Intent intent7 = null;
				boolean flag1 = false;
				outer:
				switch (j) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; storage permission is requested
						// only after it, either directly or when the settings screen returns.
						if (canWriteSettings()) {
							requestStoragePermission(1, i);
							return true;
						}
						requestWriteSettingsPermission(1, i);
						return true;
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, i);
							return true;
						}
						requestWriteSettingsPermission(2, i);
						return true;
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, i);
							return true;
						}
						requestWriteSettingsPermission(3, i);
						return true;
					}
					break;

				case 4:
					// A disabled entry, or one with no item to share, still ends in the return
					// true below.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioitem5 = playlist.getItem(i);
							if (audioitem5 != null) {
								String s7 = buildNowPlayingText(audioitem5);
								String s9 = s7.length() == 0 ? getString(R.string.listening_to, AppResources.getLabel(this, accentColor)) : s7;
								intent7 = new Intent("android.intent.action.SEND");
								intent7.setType("text/plain");
								intent7.putExtra("android.intent.extra.TEXT", s9);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 1).show();
						}
						if (intent7 != null) {
							startActivity(intent7);
							return true;
						}
					}
					break;

				default:
					switch (j) {
					// Download then play: a PLAY intent for this track is wrapped in a
					// PendingIntent with a fresh IdGenerator request code, together with a second
					// PendingIntent that reloads the saved playlist, and handed to the cache
					// service to fire after the download.
					case 11:
						if (playlist != null) {
							AudioItem audioitem1 = playlist.getItem(i);
							if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.source.isLive()) {
								int k1 = IdGenerator.next();
								Playlist playlist1 = playlist;
								String s1 = audioitem1.title;
								Intent intent1 = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
								intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", i);
								intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
								if (playlist1 != null) {
									intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", playlist1.id);
								}
								intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476123_PlaylistManager.getActionPrefix());
								if (s1 != null && !s1.isEmpty()) {
									intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", s1);
								}
								Intent intent2 = Audio476123_PlaylistManager.createLoadIntent(this, Audio476123.PLAYLIST_PREFS_FILENAME);
								// Distinct request codes keep the two PendingIntents from being
								// matched to each other or to an earlier one with the same action.
								intent1.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
								PendingIntent pendingintent1 = PendingIntent.getService(this, k1, intent1, 0);
								if (pendingintent1 != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioitem1.uri, false, true, pendingintent1);
										// Without a bound cache service the same download is
										// requested by intent; both paths reach the return true
										// after the inner switch.
										break;
									}
									Intent intent3 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioitem1.uri);
									intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
									intent3.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingintent1);
									startService(intent3);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
								return true;
							}
						}
						break outer;

					// Queues the download without playing afterwards.
					case 12:
						if (playlist != null) {
							AudioItem audioitem3 = playlist.getItem(i);
							if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioitem3.uri);
									return true;
								}
								Intent intent4 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent4.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioitem3.uri);
								intent4.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
								startService(intent4);
								return true;
							}
						}
						break outer;

					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem audioitem2 = playlist.getItem(i);
							if (audioitem2 != null) {
								audioCacheService.cancelDownload(audioitem2.uri);
								return true;
							}
						}
						break outer;

					// Play and resume both restart playback at this index through playTrackAt.
					case 14:
					case 15:
						playTrackAt(i);
						break;

					// Pause and stop act only when the service plays this playlist and the track
					// is playable; otherwise they fall to the return true at the end.
					case 16:
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(i)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break outer;

					case 17:
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(i)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent5);
							return true;
						}
						break outer;

					// Rewind: on the playing playlist the player seeks to 0 and the stored
					// progress is reset; on another playlist only the stored progress is reset.
					// The list is redrawn when either happened.
					case 18:
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(i)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(i), 0);
								}
								flag1 = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(i), 0);
								flag1 = true;
							}
							if (flag1) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break outer;

					// Deletes the cached file through the bound service, or by intent when it is
					// not bound.
					case 19:
						if (playlist != null) {
							AudioItem audioitem4 = playlist.getItem(i);
							if (audioitem4 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFile(audioitem4.uri);
									return true;
								}
								Intent intent6 = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent6.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioitem4.uri);
								startService(intent6);
								return true;
							}
						}
						break outer;

					default:
						return super.onContextItemSelected(menuitem);
					}
					// Reached by the inner cases that end with break rather than break outer, that
					// is download-and-play and play.
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			} else if (playlist != null) {
				AudioItem audioitem = playlist.getItem(i);
				if (audioitem != null) {
					audioitem.source.isLive();
					gettingTrackInfo = audioitem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuitem);
	}

	/**
	 * Each entry carries the track index as its item id and the action as its group id; the
	 * ringtone entry is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem == null) {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				int k = R.string.audio_context_menu_track_info;
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, k);
			}
			if (ringtoneEnabled && hasTelephony()) {
				int j = R.string.audio_context_menu_ringtone;
				contextmenu.add(1, i, 0, j);
			}
			if (notificationEnabled) {
				int l = R.string.audio_context_menu_notification_sound;
				contextmenu.add(2, i, 0, l);
			}
			if (alarmEnabled) {
				int i1 = R.string.audio_context_menu_alarm_sound;
				contextmenu.add(3, i, 0, i1);
			}
			if (shareEnabled) {
				int l1 = R.string.audio_context_menu_share;
				contextmenu.add(4, i, 0, l1);
			}
		}
	}

	@Override
	public final void onItemClick(int i) {
		// A negative index, such as a row with no adapter position, is ignored.
		if (i >= 0) {
			playTrackAt(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so they survive the process
		// being killed.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the track info and fetch state along with the title and refresh flags; the scroll
	 * position is read from the live view only while the info dialog shows, otherwise the key is
	 * left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the controls; until the
	 * audio connection arrives the controls show the idle state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			// 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
			bindService(intent, audioConnection, 1);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync, unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio476123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference before the superclass tears
	 * down.
	 */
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

	/**
	 * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4, as requestStoragePermission
	 * does. 0 is PERMISSION_GRANTED, and an empty result array is treated as a denial. The pending
	 * pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[]) {
		switch (i) {
		case 1:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtoneFor(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtoneFor(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtoneFor(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist the last manager status decides the reload: EXPANDED expands
	 * again from resources, SAVED reloads the file with a 24 hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playliststatus = Audio476123_PlaylistManager.readStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (playliststatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 50 is the write-settings screen; if access is now granted the pending action goes on to the
	 * storage permission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		if (i == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Ignores every broadcast while the service is not on this playlist; otherwise updates the
	 * controls and title from state, position, now-playing text and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(s)) {
				// Every state change resyncs cache states, so the rows show the new playing,
				// paused or stopped marks.
				startCacheSync();
				String s2 = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name; valueOf throws on anything else.
				switch (AudioService.PlayerState.valueOf(s2)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
					// On stop the title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startStatusBlink();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(s)) {
				if (seekBar != null) {
					int i = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String s1 = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the player is stopped and a title is shown, the
				// title is cleared instead.
				if (s1 == null || s1.length() == 0) {
					s1 = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s1 = "";
				}
				setTrackTitle(s1);
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(s)) {
				return;
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(s)) {
				String s5 = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if (s5 != null) {
					setTrackTitle(s5);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(s) || !"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(s)) {
				;
			}
		}
	}

	/**
	 * Installs playlists the manager loaded or expanded, falls back to expanding from resources
	 * when nothing could be loaded, and stops the refresh spinner on expansion or an expansion
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				boolean flag = true;
				// Decided before the playlist field is replaced: true when the service has no
				// playlist or its playlist matched the old one, so the service is given the new
				// list below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					flag = false;
				}
				Playlist.RepeatMode repeatmode = getRepeatModePref();
				Playlist.ShuffleMode shufflemode = getShuffleModePref();
				Playlist playlist1 = Audio476123_PlaylistManager.getSharedPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// The service's position is carried into the new list before the adapter shows
					// it.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The freshly loaded playlist is written back through the manager, with the
					// current modes applied.
					savePlaylist();
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startStatusBlink();
					}
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				// A missing or too old file falls back to building the playlist from the resource
				// arrays.
				loadPlaylistFromResources();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				boolean flag1 = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					flag1 = false;
				}
				Playlist.RepeatMode repeatmode1 = getRepeatModePref();
				Playlist.ShuffleMode shufflemode1 = getShuffleModePref();
				Playlist playlist6 = Audio476123_PlaylistManager.getSharedPlaylist();
				if (playlist6 != null) {
					playlist = playlist6;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (flag1) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
				return;
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476123.PlaylistManager.broadcast.ERROR".equals(s)) {
				String s1 = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (s1 != null) {
					// Only an expansion error stops the spinner; save and load errors leave it as
					// it is.
					switch (PlaylistStatus.valueOf(s1)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;

					default:
						return;
					}
				}
			}
		}
	}

}
