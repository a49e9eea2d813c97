/*
 * Shows a bundled audio playlist in a list with a play bar, and drives playback by sending intents
 * to a bound AudioService, while a bound AudioCacheService keeps records of downloaded copies of
 * remote tracks. The playlist is either built at once from resource arrays or, when the resources
 * call for expansion, loaded, expanded and saved by Audio476138_PlaylistManager, which reports
 * back through local broadcasts that replace the playlist field. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. When the service's playlist matches, the activity adopts that
 * playlist, and the autoplay flags set in onCreate are used by whichever of onServiceConnected and
 * refreshList first sees both a playlist and a service. Row context menus set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share it, manage
 * its cache, or fetch its metadata for an info dialog.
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
import android.content.res.Resources;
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
 * Acts as its own view click, row click and row context menu listener, so the play bar buttons and
 * the PlaylistAdapter rows all report back to this one instance.
 */
public class Audio476138 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background pass that aligns cache records with the playlist. startCacheSync cancels the old
	 * pass before starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Registered in onStart and unregistered in onStop. A null value means not registered, which
	 * keeps registration to once per start; audioReceiver and ringtoneReceiver follow the same
	 * rule.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text passed to setTrackTitle. It is kept so the title survives recreation, and so other
	 * code can tell whether the no_track placeholder is showing.
	 */
	private String statusText;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate replaces it with AppResources.resolveDefault.
	 */
	int accentColor = -1;
	/**
	 * Set on a fresh launch that was not opened from a notification. It asks for track 0 to start
	 * once a playlist and a service are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. When set, it takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Tint for the transport buttons and time texts, and for the shuffle and repeat indicators
	 * when their mode is on. inactiveColor tints those indicators when their mode is off.
	 * applyTheme recomputes both.
	 */
	private int activeColor;
	private int inactiveColor;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound follows the playback connection. bindPending blocks a second bindService call
	 * in the gap between the bind call and onServiceConnected.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	/**
	 * True while the track info dialog (id 2) is showing. It is saved with the trackInfo fields
	 * below, so the dialog's text and scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * These flags gate the matching context menu entries and their handlers. The ringtone entry
	 * also needs isCellularPhone when the menu is built.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private int toolbarColor;
	/**
	 * Action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission round
	 * trip; both are -1 when nothing waits. They have to outlive the system settings screen or the
	 * permission dialog, so they are fields rather than locals.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermResult = -1;
	/**
	 * Refresh action, kept only when needRefresh is set. Refresh progress is shown by expanding
	 * its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed, so that onCreateOptionsMenu can
	 * start the progress once the item is found.
	 */
	private boolean progressVisible;
	/**
	 * Whether the refresh menu item is kept. onCreate sets it for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when Playlist.fromResources reports that the resource playlist must go through the
	 * playlist manager, instead of being built in place.
	 */
	private boolean playlistExpandable;
	private boolean shareMenuVisible = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist the list shows. onServiceConnected can replace it with the service's instance,
	 * and PlaylistManagerReceiver with a loaded one, so the adapter is pointed at the new object
	 * each time it changes.
	 */
	private Playlist playlist;
	private int rotation = -1;
	private boolean retainingInstance;
	/**
	 * Alternately hides and shows the current time text. resetBlink starts it, and a paused
	 * session stops it.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible = false;
	private CacheHelper cacheHelper;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread. The
	 * metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler;
	private Runnable progressUpdater;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Reused by showToast, so a new message replaces the text of the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast = null;
	private static boolean enabled = true;
	/**
	 * Track whose info is being fetched for dialog 3. It is saved as a parcelable, so a fetch in
	 * progress starts again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	volatile String lastBad7Html;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private PlayerType playerType;
	/**
	 * Bound playback service, set from the binder in onServiceConnected and cleared in onDestroy.
	 * It is null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Wires the callbacks that need no views: the blink toggle, the one-second progress tick and
	 * both service connections. Views are looked up lazily later, because they do not exist before
	 * onCreate.
	 */
	public Audio476138()
	{
		playerType = PlayerType.STREAM;
		activeColor = -536870913;
		inactiveColor = -536870913;
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each run applies the current blinkVisible value and then flips it, so successive
				// runs alternate INVISIBLE and VISIBLE, starting with INVISIBLE.
				if (currentTimeView != null) {
					int vis = View.INVISIBLE;
					if (blinkVisible)
						vis = View.VISIBLE;

					currentTimeView.setVisibility(vis);
					blinkVisible = !blinkVisible;
				}
			}
		});
		handler = new Handler();
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Reschedules itself every 1000 ms only while the service reports playing, so the
				// tick ends by itself on pause or stop. refreshPlayerUi starts it again.
				if (audioService != null) {
					int pos;
					if (seekBar != null) {
						pos = audioService.getPosition();
						// -1 means the service has no position, and the time text then shows 0:00.
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.format(pos));
						}
						else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};

		serviceBound = false;
		bindPending = false;
		playbackConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// serviceReference is read through get(), and its result is null-checked in the
				// steps below.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				// The UI is refreshed first, so the seekbar, title and buttons match the service
				// before the playlists are reconciled.
				refreshPlayerUi();
				// A paused session of this playlist stops the blinking of the time text.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// When the service already holds a non-empty playlist that matches this one,
					// the activity adopts the service's instance, so both share one current index
					// and state. Otherwise the service is given this playlist.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							// startPosition 0 and autoplay off are reset whether the playlist was
							// adopted or handed over.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
							if (ad != null)
								ad.setPlaylist(servicePlaylist);
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// Autoplay may start only if the service is inactive, or paused on a playlist
					// other than this one. Example: with the service paused on this playlist and
					// autoPlayTrack 3, canAutoPlay is false, nothing plays, and the flag is still
					// cleared.
					boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					// An explicit track takes precedence over the request for track 0. Both flags
					// are cleared whether or not playback began, so each request is tried only
					// once.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}

				// The icons follow the modes returned by getShuffleMode and getRepeatMode, which
				// read the preferences first.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}

		};

		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				// The service's file name is set and this screen's cache file merged before the
				// first sync pass is started.
				cacheService.setCurrentFileName("audio_cache.dat");
				cacheService.loadAndMerge("Audio476138_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheHelper = null;
			}

		};
	}

	@Override
	public final void onItemClick(int idx) {
		if (idx < 0)
			return;
		playTrack(idx);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int idx) {
		if (playlist != null && playlist.isValidIndex(idx)) {
			AudioItem item = playlist.getItem(idx);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices that report a phone type.
			if (ringtoneAllowed && isCellularPhone()) {
				menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, idx, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getItemId();
		if (idx != -1) {
			int action = item.getGroupId();
			if (action != 6) {
				Intent intent = null;
				boolean refreshed = false;
				menuSwitch:
				switch (action) {
				case 1:
					if (ringtoneAllowed) {
						// Without write-settings access, the action and the index are stored and
						// the user is sent to the system screen, and onActivityResult resumes from
						// there.
						if (canWriteSettings()) {
							saveWithPermission(1, idx);
							return true;
						}
						requestWriteSettingsPermission(1, idx);
						return true;
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(2, idx);
							return true;
						}
						requestWriteSettingsPermission(2, idx);
						return true;
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(3, idx);
							return true;
						}
						requestWriteSettingsPermission(3, idx);
						return true;
					}
					break;

				case 4:
					if (shareAllowed) {
						int error;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(idx);
							if (audioItem != null) {
								// describeItem builds the text; an empty result falls back to the
								// app label inside the listening_to string.
								String toShare = describeItem(audioItem);
								if (toShare.length() == 0) {
									String appName = AppResources.getLabel(this, accentColor);
									toShare = getString(R.string.listening_to, appName);
								}

								intent = new Intent("android.intent.action.SEND");
								String mimeType = "text/plain";
								intent.setType(mimeType);
								String key = "android.intent.extra.TEXT";
								intent.putExtra(key, toShare);
							}
							else {
								error = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							}

						}
						else {
							error = R.string.error_no_playlist;
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				default:
				{
					switch (action) {
					// Download, then play. The play intent is wrapped in a PendingIntent that is
					// handed to the cache service with the download, and only remote, non-live
					// tracks qualify.
					case 11:
						if (playlist != null) {
							AudioItem track = playlist.getItem(idx);
							if (track != null && track.isRemote() && !track.source.isLive()) {
								// Fresh request codes from IdGenerator keep the play and load
								// PendingIntents apart, because PendingIntents with equal intents
								// and the same request code are otherwise shared.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = track.title;
								Intent playIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", idx);
								playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
											currentPlaylist.ownerName);
								}
								playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
										Audio476138_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
								}
								// The load intent names this screen's saved playlist file and is
								// attached to the play intent as a PendingIntent extra.
								Intent loadIntent = Audio476138_PlaylistManager.createLoadIntent(this,
										"Audio476138_playlist.json");
								playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// A bound cache service takes the download call directly.
									// Otherwise the same request goes out as a DOWNLOAD intent
									// with AUTOPLAY true, and startService starts the cache
									// service if it is not running.
									if (cacheService != null) {
										cacheService.download(track.uri, false, true, playPendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
									break;
								}
								// getService returned null, so there is nothing to start playback
								// with.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuSwitch;

					case 12:
						// Queues a download without playback; live streams and local files are
						// skipped.
						if (playlist != null) {
							AudioItem track = playlist.getItem(idx);
							if (track != null && track.isRemote() && !track.source.isLive()) {
								if (cacheService != null) {
									cacheService.enqueueDownload(track.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuSwitch;

					case 13:
						// Cancelling needs the bound cache service; unlike download and delete, it
						// has no intent route.
						if (playlist != null && cacheService != null) {
							AudioItem track = playlist.getItem(idx);
							if (track != null) {
								cacheService.cancelDownload(track.uri);
								return true;
							}
						}
						break menuSwitch;

					// Both groups play the row. The plain break leads to the analytics calls after
					// the inner switch.
					case 14:
					case 15:
						playTrack(idx);
						break;

					case 16:
						// Pause and stop act only when the row is the service's current track of
						// this playlist. Otherwise the labelled break skips the analytics calls,
						// and the method returns true further down.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && idx == playlist.getCurrentIndex()) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;

					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && idx == playlist.getCurrentIndex()) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;

					case 18:
						// Restart from zero. The current track seeks to 0, and the cache service's
						// stored progress for the row's uri is reset when it is bound. The list is
						// redrawn only when something was reset.
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && idx == playlist.getCurrentIndex()) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(idx), 0);
								}
								refreshed = true;
							}
							else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(idx), 0);
								refreshed = true;
							}
							if (refreshed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuSwitch;

					case 19:
						// Deletes the cached copy, directly through a bound cache service or else
						// through a DELETE intent.
						if (playlist != null) {
							AudioItem track = playlist.getItem(idx);
							if (track != null) {
								if (cacheService != null) {
									cacheService.deleteFile(track.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", track.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuSwitch;

					default:
						return super.onContextItemSelected(item);
					}
					// Reached by the plain breaks of groups 11, 14 and 15. They run the analytics
					// calls and report the item handled.
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				}
			}
			else if (playlist != null) {
				// Info requests store the item in pendingItem; onPrepareDialog for dialog 3 starts
				// the fetch.
				AudioItem playlistItem = playlist.getItem(idx);
				if (playlistItem != null) {
					boolean isLive = playlistItem.source.isLive();
					pendingItem = playlistItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// This screen never jumps to a current track; it only reports that there is none.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Refresh stores the scroll position and player state, then expands the playlist again
			// from resources through the playlist manager.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
		{
			String toShare = "";
			// The share text prefers the service's now-playing title, skipping the no_track
			// placeholder, and adds the uri of a remote current item. Example: title X and remote
			// uri U give listening_to(X) + " " + U. Without a service track, the playlist's
			// current item is used, then the app label.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					toShare = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (toShare.length() > 0)
					{
						toShare = toShare + " ";
					}
					toShare = toShare + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				toShare = describeItem(playlist.getCurrentItem());
			}

			if (toShare.length() == 0) {
				String appName = AppResources.getLabel(this, accentColor);

				toShare = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent("android.intent.action.SEND");
			String mimeType = "text/plain";
			intent.setType(mimeType);
			String key = "android.intent.extra.TEXT";
			intent.putExtra(key, toShare);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			handled = false;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			handled = false;
			break;
		}

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = 0;
		if (v != null) {
			int i = v.getId();
			id = R.id.play;
			if (i == id) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at the playlist's current
					// index.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					String key = "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX";
					intent.putExtra(key, trackIndex);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}

			id = R.id.pause;
			if (i == id) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else {
				id = R.id.stop;
				if (i == id) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else {
					id = R.id.prev;
					if (i == id) {
						if (!isPlayingThisPlaylist()) {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter a = recyclerView.getAdapter();
								if (a != null)
									a.notifyDataSetChanged();
							}
							else {
								int error_no_playlist = R.string.error_no_playlist;
								Toast.makeText(this, error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else {
						id = R.id.next;
						if (i == id) {
							if (!isPlayingThisPlaylist()) {
								if (playlist != null) {
									Playlist.AdvanceReason advance = Playlist.AdvanceReason.MANUAL;
									playlist.advance(advance);
									RecyclerView.Adapter a = recyclerView.getAdapter();
									if (a != null)
										a.notifyDataSetChanged();
								}
								else {
									int error_no_playlist = R.string.error_no_playlist;
									Toast.makeText(this, error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						else {
							id = R.id.indicator_shuffle;
							if (i == id) {
								// Shuffle switches between SEQUENTIAL and SHUFFLE and shows a
								// toast with the new state.
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
									Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
									int toast_id = R.string.audio_shuffle_is_on;
									String str2 = getString(toast_id);
									setPlaylistMode(mode, str2);
								}
								else {
									Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
									int toast_id = R.string.audio_shuffle_is_off;
									String str2 = getString(toast_id);
									this.setPlaylistMode(mode, str2);
								}
							}
							else {
								id = R.id.indicator_repeat;
								if (i == id) {
									// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back
									// to OFF, with a toast for each new state.
									Playlist.RepeatMode mode = getRepeatMode();
									switch (mode) {
									case OFF:
										mode = Playlist.RepeatMode.ONE_TRACK;
										int res_idx = R.string.repeating_current_song;
										String str = getString(res_idx);
										setRepeatMode(mode, str);
										break;

									case ONE_TRACK:
										mode = Playlist.RepeatMode.ALL_TRACKS;
										res_idx = R.string.repeating_all_songs;
										str = getString(res_idx);
										setRepeatMode(mode, str);
										break;

									case ALL_TRACKS:
										mode = Playlist.RepeatMode.OFF;
										res_idx = R.string.repeat_is_off;
										str = getString(res_idx);
										setRepeatMode(mode, str);
										break;

									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		int title_id = R.string.Audio476138_activity_title;
		setToolbarTitle(title_id);
		int res_id = R.id.music_controls;
		// The play bar comes from a ViewStub; if inflation gives no view, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(res_id);
		if (stub != null) {
			res_id = R.layout.music_controls;
			stub.setLayoutResource(res_id);
			res_id = View.NO_ID;
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(res_id);
			View view = stub.inflate();
			if (view == null)
			{
				int visibility = View.GONE;
				stub.setVisibility(visibility);
			}
		}
		if (playButton == null) {
			res_id = R.id.play;
			playButton = (ImageButton)findViewById(res_id);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			res_id = R.id.pause;
			pauseButton = (ImageButton)findViewById(res_id);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		res_id = R.id.recycler;
		recyclerView = (RecyclerView)findViewById(res_id);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppResources.resolveDefault(this);
		boolean doInitRecycle = false;
		boolean fromNotification = false;
		// Restores the fields saved in onSaveInstanceState. A restored info dialog or a pending
		// fetch makes the load below use a max age of 0.
		if (bundle != null) {
			String key = "ShowingTrackInfo";
			showingTrackInfo = bundle.getBoolean(key);
			if (showingTrackInfo)
				doInitRecycle = true;

			key = "LastBad7Html";
			lastBad7Html = bundle.getString(key);

			key = "GettingTrackInfo";
			pendingItem = (AudioItem) bundle.getParcelable(key);
			if (pendingItem != null)
				doInitRecycle = true;

			key = "TrackInfoTitle";
			trackInfoTitle = bundle.getString(key);

			key = "TrackInfoAlbum";
			trackInfoAlbum = bundle.getString(key);

			key = "TrackInfoArtist";
			trackInfoArtist = bundle.getString(key);

			key = "TrackInfoYear";
			trackInfoYear = bundle.getString(key);

			key = "TrackInfoShoutcast";
			trackInfoShoutcast = bundle.getString(key);

			key = "TrackInfoDescription";
			trackInfoDescription = bundle.getString(key);

			key = "TrackInfoScrollY";
			int val = 0;
			trackInfoScrollY = bundle.getInt(key, val);

			key = "StatusText";
			statusText = bundle.getString(key);
			if (statusText != null)
				setTrackTitle(statusText);

			key = "StartProgressWhenActionReady";
			progressVisible = bundle.getBoolean(key);

			key = "NeedRefreshAction";
			needRefresh = bundle.getBoolean(key);

			key = "PlaylistIsExpandable";
			playlistExpandable = bundle.getBoolean(key);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			String key = "AutoPlayTrack";
			// The AutoPlayTrack extra counts only on a fresh start, so recreating the activity
			// does not restart playback.
			autoPlayTrack = bundle == null ? intent.getIntExtra(key, -1) : -1;

			key = "fromNotification";
			fromNotification = intent.getBooleanExtra(key, false);
		}
		// Example: a normal launch gives autoPlayPending true and autoPlayTrack -1, so track 0
		// plays if the service is idle. A launch from a notification leaves autoPlayPending false,
		// but an AutoPlayTrack extra still plays that track.
		autoPlayPending = bundle == null && !fromNotification;
		// When the playlist manager is already loading, its result comes as a broadcast, so
		// nothing new is started here.
		boolean isLoading = Audio476138_PlaylistManager.isLoading(this);
		if (!isLoading) {
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476138_track_types, R.array.Audio476138_track_files);
			// Expandable playlists are loaded through the manager with a max age of 86400000, or 0
			// when an info dialog or a fetch is being restored, and arrive through
			// PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefresh = true;
				long age = 86400000L;
				if (showingTrackInfo || doInitRecycle)
					age = 0L;
				loadPlaylist(age);
			}
			else {
				// Otherwise the playlist is built at once from the four resource arrays with the
				// stored modes, and the list is filled straight away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audio476138/playlist_906522_714185_476138";
				int fileidx = R.array.Audio476138_track_files;
				int titleidx = R.array.Audio476138_track_titles;
				int descidx = R.array.Audio476138_track_descriptions;
				int typesidx = R.array.Audio476138_track_types;
				builder = builder.withResources(this, fileidx, titleidx, descidx, typesidx);
				builder.mode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				Playlist localPlaylist = builder.build();
				playlist = localPlaylist;
				refreshList();
			}
		}
		else {
			// During a running load, only a fresh start derives the flags here; a recreated
			// activity has already restored them from the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.fromResources(this, R.array.Audio476138_track_types,
						R.array.Audio476138_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio476138_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (localDisplay != null)
		{
			int rot = localDisplay.getRotation();
			rotation = rot;
		}
		// -1 makes applyTheme take the colour from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		int res_idx = R.id.contentAdLayout;
		LinearLayout layout = (LinearLayout)findViewById(res_idx);
		AdManager.loadInto(this, layout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isCellularPhone() {
		String key = "phone";
		Object obj = getSystemService(key);
		TelephonyManager tm = (TelephonyManager)obj;
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			int PHONE_TYPE_NONE = TelephonyManager.PHONE_TYPE_NONE;
			if (phoneType == PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dlgId) {
		switch (dlgId) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			int layId = R.layout.audio_track_info;
			trackInfoView = inflater.inflate(layId, null);
			android.support.v7.app.AlertDialog.Builder localBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			int textId = R.string.track_info_dialog_title;
			android.support.v7.app.AlertDialog.Builder builder2 = localBuilder.setTitle(textId);
			android.support.v7.app.AlertDialog.Builder builder3 = builder2.setView(trackInfoView);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			};
			int button = android.R.string.ok;
			builder3 = builder3.setPositiveButton(button, okListener);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			};
			builder3 = builder3.setOnCancelListener(cancelListener);
			return builder3.create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			int msgId = R.string.getting_track_info;
			String str = getString(msgId);
			progressDialog.setMessage(str);
			progressDialog.setIndeterminate(true);
			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the wait stops the fetch and removes dialog 3, so it is built
					// fresh next time. Nothing happens if no task is running.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}

			};
			progressDialog.setOnCancelListener(listener);
			return progressDialog;

		default:
			return super.onCreateDialog(dlgId);
		}
	}

	/**
	 * False while unbound or without a playlist; otherwise Playlist.matches decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = false;
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			playingThis = playlist.matches(playingPlaylist);
		}
		return playingThis;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int res = R.menu.audio_list_options_menu;
		inflater.inflate(res, menu);
		if (shareMenuVisible) {
			int id = R.id.share;
			MenuItem shareItem = menu.findItem(id);
			if (shareItem != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(flags);
				if (shareItem != null) {
					flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
					shareItem.setShowAsAction(flags);
					int icon = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(icon);
				}
			}
		}
		else {
			int id = R.id.share;
			menu.removeItem(id);
		}

		if (needRefresh) {
			int id = R.id.refresh;
			refreshMenuItem = menu.findItem(id);
			if (progressVisible)
				this.showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			int id = R.id.refresh;
			menu.removeItem(id);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int idx = R.id.shuffle_mode;
		MenuItem item = menu.findItem(idx);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuIdx;
				Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
				if (mode == shuffleOff)
					menuIdx = R.id.shuffle_mode_off;
				else
					menuIdx = R.id.shuffle_mode_on;

				MenuItem subItem = subMenu.findItem(menuIdx);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		idx = R.id.repeat_mode;
		item = menu.findItem(idx);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int sel = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					sel = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					sel = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem subItem = subMenu.findItem(sel);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
		switch (reqCode) {
		default:
			super.onRequestPermissionsResult(reqCode, permissions, grantResults);
			break;

		case 1:
		case 2:
		case 3:
			if (grantResults.length > 0) {
				int res0 = grantResults[0];
				if (res0 == PackageManager.PERMISSION_GRANTED) {
					int type = 1;
					switch (reqCode) {
					default:
						break;
					case 2:
						type = 2;
						break;
					case 3:
						type = 4;
						break;
					}
					int idx = pendingPermResult;
					setRingtone(idx, type);
				}
			}
			break;
		}

		pendingPermRequest = -1;
		pendingPermResult = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio476138_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		String key = "com.ixtavio.pro.pubgringtonesfree.AudioActivity";
		int mode = Context.MODE_PRIVATE;
		SharedPreferences prefs = getSharedPreferences(key, mode);
		return prefs;
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. A stored name that is not an enum constant makes
	 * valueOf throw. Because valueOf never returns null, the playlist, service and OFF fallbacks
	 * are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = "REPEAT_MODE";
			Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
			String default2 = defaultMode.name();
			String value = prefs.getString(key, default2);
			mode = Playlist.RepeatMode.valueOf(value);
		}

		if (mode != null) {
			return mode;
		}
		else if (playlist != null) {
			return playlist.repeatMode;
		}
		else if (audioService != null) {
			return audioService.getRepeatMode();
		}
		else {
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = "PLAYLIST_MODE";
			Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			String default2 = defaultMode.name();
			String value = prefs.getString(key, default2);
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode != null) {
			return mode;
		}
		else if (playlist != null) {
			return playlist.shuffleMode;
		}
		else if (audioService != null) {
			return audioService.getShuffleMode();
		}
		else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Storage step of setting a sound. It stores the action and track, then checks
	 * WRITE_EXTERNAL_STORAGE. If not granted, it either shows a rationale dialog whose OK requests
	 * the permission with the stored action as request code, or requests it directly, and
	 * onRequestPermissionsResult continues. If granted, it maps action 1, 2, 3 to type 1, 2, 4,
	 * calls setRingtone and clears the stored pair.
	 */
	private void saveWithPermission(int action, int position) {
		pendingPermRequest = action;
		pendingPermResult = position;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permResult = ContextCompat.checkSelfPermission(this, permission);
		int permGranted = PackageManager.PERMISSION_GRANTED;
		if (permResult != permGranted) {
			boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (showDialog) {
				DialogInterface.OnClickListener permissionResultListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dlgIf, int code) {
						// One listener serves both buttons of showConfirmDialog. Only POSITIVE
						// requests the permission; any other button drops the stored pair.
						switch (code) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
							int requestCode = pendingPermRequest;
							ActivityCompat.requestPermissions(Audio476138.this, permissions, requestCode);
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermRequest = -1;
							pendingPermResult = -1;
							break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermResult = -1;
					}

				};
				int res = R.string.file_save_permission_request;
				String permissionDeniedMessage = getString(res);
				showConfirmDialog(permissionDeniedMessage, permissionResultListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{permission}, action);
			return;
		}
		int type = 1;
		switch (action) {
		default:
			break;
		case 1:
			setRingtone(position, type);
			break;
		case 2:
			type = 2;
			setRingtone(position, type);
			break;
		case 3:
			type = 4;
			setRingtone(position, type);
			break;
		}
		pendingPermRequest = -1;
		pendingPermResult = -1;
	}

	/**
	 * Checks the request and hands it to SetRingtoneService. External storage must report
	 * "mounted", the index must be valid, live streams are refused, and a ringtone (type 1) is
	 * refused on a device without a phone type. The service gets the item, the playlist folder and
	 * the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				boolean isLive = item.source.isLive();
				if (isLive) {
					int baseStringId = R.string.unable_to_set_live_stream;
					String typeName = getRingtoneTypeName(ringtoneType);
					String text = getString(baseStringId, typeName);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
				else if (!isCellularPhone() && ringtoneType == 1) {
					int res = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(this, res, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
					String folder = playlist.folder;
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", folder);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}

			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps type 1, 2 or 4 to its display name. Any other value throws IllegalArgumentException, so
	 * callers may pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		int res = 0;
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		case 1:
			res = R.string.ringtone;
			break;
		case 2:
			res = R.string.notification_sound;
			break;
		case 4:
			res = R.string.alarm_sound;
			break;
		}
		String s = getString(res);
		return s;
	}

	/**
	 * Stores the action and track, then asks the user to open the system write-settings screen for
	 * this package. That screen is started for a result with request code 50, which
	 * onActivityResult checks before going on to saveWithPermission.
	 */
	private void requestWriteSettingsPermission(int action, int position) {
		pendingPermRequest = action;
		pendingPermResult = position;
		DialogInterface.OnClickListener shouldRequestSettingsListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermRequest = -1;
					pendingPermResult = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					String uriString = "package:com.ixtavio.pro.pubgringtonesfree";
					Uri data = Uri.parse(uriString);
					intent.setData(data);
					startActivityForResult(intent, 50);
					break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermResult = -1;
			}

		};
		int res = R.string.write_settings_permission_request;
		String msg = getString(res);
		showConfirmDialog(msg, shouldRequestSettingsListener, cancelListener);
	}

	/**
	 * The same listener gets both OK and Cancel and tells them apart by the button code.
	 * Dismissing the dialog with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Below API 23, write-settings access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * With -1, the active colour comes from the toolbar theme attribute, and activeColor keeps its
	 * value if that theme does not resolve. The inactive colour is a contrast of the active one
	 * against the same theme, or equal to it when no theme resolves. Buttons, title and times take
	 * the active colour; the shuffle and repeat indicators take the inactive one.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.readColor(ThemeUtils.themeFor(this, themeResId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeResId), activeColor);
		}

		int res_id = R.id.play;
		ImageView tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.pause;
		tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.track_title;
		TextView textView = (TextView)findViewById(res_id);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		res_id = R.id.time_current;
		textView = (TextView)findViewById(res_id);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		res_id = R.id.prev;
		tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.next;
		tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.indicator_shuffle;
		tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.indicator_repeat;
		tintedView = (ImageView)findViewById(res_id);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		res_id = R.id.time_total;
		textView = (TextView)findViewById(res_id);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Brings the play bar in line with the service. The seekbar is looked up again on each call,
	 * because onStop clears it.
	 */
	private void refreshPlayerUi() {
		int res_id = R.id.seekbar;
		seekBar = (SeekBar)findViewById(res_id);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The service's title replaces the shown one only when no title view is cached
					// yet, or no real title is showing. A newer title set by
					// NOW_PLAYING_TEXT_CHANGED is therefore kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String newText = audioService.getTrackTitle();
						setTrackTitle(newText);
					}

					String s = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(s);

					duration = audioService.getDuration();
					s = "0:00";
					if (duration != -1)
						s = TimeFormatter.format(duration);
					setTotalTime(s);
					if (audioService.isPlaying())
					{
						// Starts the one-second tick, which stops by itself once playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A user drag moves the service only while it plays this playlist; the time text
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}

				});

				boolean playing = audioService.isPlaying();
				updatePlayButtons(playing);
			}
			else {
				// Idle state: disabled bar at zero, play button visible, 0:00 for both times, the
				// no_track title and a blinking time.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				int res_idx = R.string.no_track;
				String s = getString(res_idx);
				setTrackTitle(s);
				resetBlink();

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only if the caller says playing
	 * and the service is playing this playlist.
	 */
	private void updatePlayButtons(boolean param0) {
		boolean playing = false;
		if (param0 && isPlayingThisPlaylist())
			playing = true;

		if (playButton == null) {
			int play = R.id.play;
			playButton = (ImageButton)findViewById(play);
		}
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		}

		if (pauseButton == null) {
			int pause = R.id.pause;
			pauseButton = (ImageButton)findViewById(pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF use the plain icon and differ only
	 * by the active or inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int res_idx = R.id.indicator_repeat;
		ImageView repeatIcon = (ImageView)findViewById(res_idx);
		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int res_idx = R.id.indicator_shuffle;
		ImageButton shuffleIcon = (ImageButton)findViewById(res_idx);
		if (shuffleIcon != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The playlist goes through a static slot on the manager, and the intent carries only the file
	 * name. The slot is set before the service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.SAVE", null,
				this, Audio476138_PlaylistManager.class);
		saveIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476138_playlist.json");
		Audio476138_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, commits PLAYLIST_MODE synchronously, and shows a toast when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			Playlist.ShuffleMode MODE_SHUFFLE = Playlist.ShuffleMode.SHUFFLE;
			if (mode == MODE_SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (mode == shuffleMode) {
				boolean sameOrder = false;
				// The service's playlist is shuffled only if isSameAs says it is not the same as
				// the local one, which was already shuffled above.
				if (playlist != null)
					sameOrder = servicePlaylist.isSameAs(playlist);

				if (!sameOrder)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "PLAYLIST_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon and commits REPEAT_MODE.
	 * No toast is shown for null or empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
				String key = "REPEAT_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String key;
		if (pendingItem != null) {
			key = "GettingTrackInfo";
			outState.putParcelable(key, pendingItem);
		}

		key = "LastBad7Html";
		outState.putString(key, lastBad7Html);

		key = "ShowingTrackInfo";
		outState.putBoolean(key, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			int id = R.id.scrollview;
			View scrollView = trackInfoView.findViewById(id);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				key = "TrackInfoScrollY";
				outState.putInt(key, trackInfoScrollY);
			}
		}

		key = "TrackInfoTitle";
		outState.putString(key, trackInfoTitle);

		key = "TrackInfoAlbum";
		outState.putString(key, trackInfoAlbum);

		key = "TrackInfoArtist";
		outState.putString(key, trackInfoArtist);

		key = "TrackInfoYear";
		outState.putString(key, trackInfoYear);

		key = "TrackInfoShoutcast";
		outState.putString(key, trackInfoShoutcast);

		key = "TrackInfoDescription";
		outState.putString(key, trackInfoDescription);

		key = "StartProgressWhenActionReady";
		outState.putBoolean(key, progressVisible);

		key = "NeedRefreshAction";
		outState.putBoolean(key, needRefresh);

		key = "PlaylistIsExpandable";
		outState.putBoolean(key, playlistExpandable);

		key = "StatusText";
		outState.putString(key, statusText);
	}

	/**
	 * The text is stored in statusText even when the view is not found, so it can still be saved
	 * and compared.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			int id = R.id.track_title;
			titleView = (TextView)findViewById(id);
		}

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Looks the view up on first use and keeps it; setTotalTime does the same for the total time.
	 */
	private void setCurrentTime(String t) {
		if (currentTimeView == null) {
			int id = R.id.time_current;
			currentTimeView = (TextView)findViewById(id);
		}

		if (currentTimeView != null)
			currentTimeView.setText(t);
	}

	private void setTotalTime(String t) {
		if (totalTimeView == null) {
			int id = R.id.time_total;
			totalTimeView = (TextView)findViewById(id);
		}

		if (totalTimeView != null)
			totalTimeView.setText(t);
	}

	/**
	 * Moves the cursor, then starts the track through the service. Nothing more happens when the
	 * adapter has no item at that index, or no service is set yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			String key = "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX";
			playIntent.putExtra(key, trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes setTrackTitle look it up again.
			titleView = null;
			// When the connection is not up, the play intent is also used to bind, and the UI is
			// updated in onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending stays true until onStop, so the bind is not repeated while the connection is
		// still pending.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Refreshes right away; onServiceConnected refreshes again once the bind completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio476138_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise checks for the
	 * file at the cache service's path.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/** Adopts the service's current track into a freshly loaded playlist and hands it to the service. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When isSameAs says the service's playlist differs from the local one but it
				// matches the new one, the current track is carried over. The same index is tried
				// first, then the position of the current item, then its uri. Example: service at
				// index 4, with that item now at 2, fails isSame at 4 and indexOf finds 2.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							trackIndex = -1;
						}
					}

					// An index that was not found stays -1 and is not applied.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's player state and then replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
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
	 * Walks the playlist off the UI thread and aligns each tracked cache record with the cache
	 * settings and with the service. It reads the activity's fields directly and returns a Boolean
	 * saying whether any record changed, which onPostExecute turns into a list redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio476138 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean itemsChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CacheSettings.isKeepCached();
				boolean isQueueEnabled = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
					AudioItem currentItem;
					// The service's current item counts only for the same playlist; otherwise
					// AudioItem.empty() is compared instead.
					if (isSamePlaylist)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheInfo = activity.cacheService.getCacheItem(url);
								// A kept record loses its kept flag when caching is off or its
								// file no longer exists. A downloaded record that is not kept
								// becomes kept when caching is on and the file exists, and is
								// reset to NONE otherwise.
								if (cacheInfo.kept) {
									if (!(isCacheEnabled && activity.cachedFileExists(cacheInfo.path))) {
										activity.cacheService.setKept(url, false);
										itemsChanged = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.cachedFileExists(cacheInfo.path)) {
										activity.cacheService.setKept(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheInfo.state;
								// Queued records are queued again when auto download is on, for
								// remote non-live tracks. Records marked PLAYING or STREAMING that
								// are not the service's current track are set to STOPPED.
								if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive())
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the record is
							// left as it is.
							if (isSamePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else {
									if (!audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newState);
								itemsChanged = true;
							}
						}
					}
				}
				else {
					// Without a service, only the kept and downloaded rules apply.
					int trackCount = currentPlaylist.size();
					for (int t = 0; t < trackCount && !isCancelled(); t++) {
						AudioItem track = currentPlaylist.getItem(t);
						if (track != null) {
							String url = track.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheInfo = activity.cacheService.getCacheItem(url);
								if (cacheInfo.kept) {
									if (isCacheEnabled && activity.cachedFileExists(cacheInfo.path)) {
										continue;
									}
									activity.cacheService.setKept(url, false);
								}
								else {
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCacheEnabled && activity.cachedFileExists(cacheInfo.path)) {
										activity.cacheService.setKept(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onPostExecute(Object itemsChanged) {
			Boolean changed = (Boolean) itemsChanged;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
	 * items, and wraps the result in the listening_to string. Example: title T, no album, artist
	 * A, year Y and a local file give "T (A, Y)". Without a title, the uri alone is used.
	 */
	private String describeItem(AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				s = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year !=  null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					s = s + " (";
					if (hasAlbum) {
						s = s + album;
						if (hasArtist)
							s = s + ", " + artist;
						if (hasYear)
							s = s + ", " + year;
					}
					else {
						if (hasArtist) {
							s = s + artist;
							if (hasYear)
								s = s + ", " + year;
						}
						else if (hasYear)
						{
							s = s + year;
						}
					}

					s = s + ")";
				}

				boolean isStream = audioItem.isRemote();
				if (isStream) {
					if (s.length() > 0)
						s = s + " ";
					String url = audioItem.uri;
					s = s + url;
				}
			}
			else {
				String val = audioItem.uri;
				if (val != null && val.length() > 0)
					s = audioItem.uri;
			}
		}
		int res_id = R.string.listening_to;
		s = getString(res_id, s);
		return s;
	}

	@Override
	protected void onResume() {
		super.onResume();
		return;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		int res_id = R.array.activity_000_classes;
		String[] resArr = res.getStringArray(res_id);
		return resArr;
	}

	@Override
	protected boolean isParentReachable() {
		AndromoActivity.ParentChecker checker = parentChecker;
		String cat = "material";
		boolean res = checker.isReachable(this, cat);
		return res;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		int layId = R.layout.audio_main;
		setContentView(layId);
	}

	/**
	 * Restarts the blinking and makes the time visible. It does nothing until setCurrentTime has
	 * looked up the time view.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both null and ShoutcastInfo.empty() mean no server info, so only title and description are
	 * filled. With info, the station name follows the title after a blank line, and status lines
	 * are joined with the platform line separator. Artist, album and year are cleared in both
	 * cases.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			String description = info.getStationName();
			if (description.length() > 0)
				trackInfoTitle = item.title + lineBreak + lineBreak + description;
			else
				trackInfoTitle = item.title;

			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			description = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners));
			shoutcastText = shoutcastText + lineBreak + description;
			description = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
			shoutcastText = shoutcastText + lineBreak + description;
			description = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
			shoutcastText = shoutcastText + lineBreak + description;
			description = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
			shoutcastText = shoutcastText + lineBreak + description;
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch callbacks. It clears the task state at once, then posts the change
	 * from progress dialog 3 to info dialog 2 to the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBad7Html; while lastBad7Html is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String param) {
		boolean res = false;
		if (param != null && !param.equals(lastBad7Html))
			res = true;

		return res;
	}

	@Override
	protected void onPrepareDialog(int dlgId, Dialog d) {
		super.onPrepareDialog(dlgId, d);
		if (dlgId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll is applied in a posted runnable, after layout, and
							// only when the description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (dlgId == 3) {
			final AudioItem pending = this.pendingItem;
			if (pending != null) {
				boolean isLive = pending.source.isLive();
				// Live streams ask the server for info through HtmlFetchTask, and an error still
				// opens the dialog with empty info. A uri equal to lastBad7Html skips the request.
				if (isLive) {
					String url = pending.uri;
					boolean newHtml = isNewHtml(url);
					if (newHtml) {
						this.pendingItem = pending;
						HtmlFetchTask.ResponseCallback callback = new HtmlFetchTask.ResponseCallback() {
							@Override
							public void onResponseReady(ShoutcastInfo info) {
								showTrackInfo(pending, info);
							}

							@Override
							public void onResponseError(int errorCode) {
								showTrackInfo(pending, ShoutcastInfo.empty());
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						this.infoTask = htmlTask;
						htmlTask.execute(new String[]{pending.uri});
						return;
					}
					ShoutcastInfo info = ShoutcastInfo.empty();
					showTrackInfo(pending, info);
					return;
				}
				this.pendingItem = pending;
				// Local and remote files share one callback. An IOException reports all metadata
				// as null, so the item's own title is used.
				MediaMetadataTaskCallback callback = new MediaMetadataTaskCallback() {
					@Override
					public void onIOException(IOException e) {
						onMetadataReceived(null, null, null, null, null);
					}

					@Override
					public void onMetadataReceived(final String title, final String artist, final String album, final String year, String description) {
						infoTask = null;
						pendingItem = null;
						// The metadata tasks call back on their worker thread, so the dialog work
						// is posted to the main thread.
						handler.post(new Runnable() {
							@Override
							public final void run() {
						removeDialog(3);
						// A null or empty metadata title falls back to the playlist title.
						trackInfoTitle = title != null && title.length() > 0 ? title : pending.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = pending.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
							}
						});
					}
				};
				// Local items are read from the app assets, under the playlist folder when one is
				// set. Example: folder f and uri a.mp3 open f/a.mp3; a null or empty folder opens
				// a.mp3.
				boolean isAsset = pending.isLocal();
				if (isAsset) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					this.infoTask = assetTask;
					try {
						String filename = pending.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						AssetFileDescriptor file = getAssets().openFd(path);
						AssetFileDescriptor[] files = new AssetFileDescriptor[]{file};
						assetTask.execute(files);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(pending, ShoutcastInfo.empty());
								}

							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
				this.infoTask = remoteTask;
				String[] urls = new String[]{pending.uri};
				remoteTask.execute(urls);
				return;
			}
			// With nothing pending, the progress dialog is simply removed.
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

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge under MAX_AGE_MILLISECS.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.LOAD", null,
				this, Audio476138_PlaylistManager.class);
		loadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476138_playlist.json");
		loadIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void showToast(String toast) {
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				CharSequence seq = toast;
				this.toast.setText(seq);
				this.toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist, then
	 * restores the scroll position saved under listIndex.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		RecyclerView.Adapter a = recyclerView.getAdapter();
		if (a == null) {
			int layId = R.layout.audio_list_row_audio476138;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layId);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)a;
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		int mode = Context.MODE_PRIVATE;
		SharedPreferences prefs = getPreferences(mode);
		if (prefs != null) {
			String key = "listIndex";
			int defaultPos = 0;
			int position = prefs.getInt(key, defaultPos);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Autoplay needs both a playlist and a bound service; otherwise the flags stay set for
		// onServiceConnected. It plays if the service is stopped, or if it is paused on a
		// different playlist. A paused session of this playlist is left alone. The flags are
		// cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean notPlaying = !audioService.isActive();
				if (notPlaying) {
					playTrack(autoPlayTrack);
				}
				else {
					notPlaying = audioService.isPaused();
					if (notPlaying) {
						if (!samePlaylist)
						{
							playTrack(autoPlayTrack);
						}
					}
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean notPlaying = !audioService.isActive();
				if (notPlaying) {
					playTrack(0);
				}
				else {
					notPlaying = audioService.isPaused();
					if (notPlaying) {
						if (!samePlaylist)
							playTrack(0);
					}
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and, if there is a
	 * playlist, its player state and current index, in this activity's own preferences.
	 * refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			int saveMode = Context.MODE_PRIVATE;
			SharedPreferences playerState = getPreferences(saveMode);
			if (playerState != null) {
				SharedPreferences.Editor editor = playerState.edit();
				if (editor != null) {
					String key = "listIndex";
					editor.putInt(key, listIndex);
					if (playlist != null) {
						String name = playlist.playerState.name();
						key = "playerState";
						editor.putString(key, name);
						int currentIndex = playlist.getCurrentIndex();
						key = "currentTrack";
						editor.putInt(key, currentIndex);
					}
					editor.commit();
					return;
				}
			}
		}
	}

	/**
	 * Progress is shown in the refresh item's action view. Without the item, progressVisible is
	 * left true so onCreateOptionsMenu starts the progress later; with the item, the view is
	 * expanded and the flag cleared.
	 */
	private void showRefreshProgress() {
		boolean progressVisible = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressVisible = false;
		}
		this.progressVisible = progressVisible;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressVisible = false;
	}

	/**
	 * Puts a playlist built without resource arrays into the manager's static slot, and sends the
	 * four resource array ids and the file name with a request to save after expanding. Progress
	 * shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio476138_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Audio476138/playlist_906522_714185_476138";
		builder.mode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Playlist expandedPlaylist = builder.build();
		Audio476138_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

		int filesId = R.array.Audio476138_track_files;
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", filesId);

		int titlesId = R.array.Audio476138_track_titles;
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", titlesId);

		int descriptionsId = R.array.Audio476138_track_descriptions;
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

		int typesId = R.array.Audio476138_track_types;
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

		String playlistFileName = "Audio476138_playlist.json";
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFileName);
		boolean savePlaylist = true;
		expandIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);
		startService(expandIntent);
		showRefreshProgress();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int titleid = R.string.Audio476138_activity_title;
		String title = getString(titleid);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int window_color, int alt_color) {
		if (window_color != -1) {
			toolbarColor = window_color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTheme(alt_color);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == 50) {
			if (!canWriteSettings()) {
				pendingPermRequest = -1;
				pendingPermResult = -1;
			}
			else {
				if (pendingPermRequest != -1 && pendingPermResult != -1) {
					int trackIdx = pendingPermResult;
					int action = pendingPermRequest;
					saveWithPermission(action, trackIdx);
				}
			}
		}

		super.onActivityResult(reqCode, resCode, data);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the local playlist with
	 * the manager's static copy, apply the stored modes and align it with the service; NOT_LOADED
	 * falls back to expanding from resources; an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Playlist localPlaylist;
			Playlist.RepeatMode repeat;
			Playlist.ShuffleMode shuffle;
			boolean syncService;
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the new playlist goes to the service
				// when one is bound and it either has no playlist or its playlist matches the old
				// local one. Example: a service holding another screen's playlist gives false, so
				// that session is left alone.
				syncService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				repeat = getRepeatMode();
				shuffle = getShuffleMode();
				localPlaylist = Audio476138_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded path saves here; the expand request already asks the manager
					// to save after expanding.
					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
								blinker.stop();
						}
					}
				}
				return;
			}

			if ("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				repeat = getRepeatMode();
				shuffle = getShuffleMode();
				localPlaylist = Audio476138_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus local = PlaylistStatus.valueOf(errorStatus);
					switch (local) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {}

	}

	/**
	 * Reacts to playback broadcasts only while the service plays this playlist; any other
	 * broadcast is dropped before its action is checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}

			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
				// Each state change runs the cache pass again, so the rows' cache states follow
				// playback.
				startCacheSync();
				String playerStateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant, or valueOf
				// throws.
				AudioService.PlayerState audioServicePlayerState = AudioService.PlayerState.valueOf(playerStateName);

				switch (audioServicePlayerState) {
				// Preparing shows the new title and the pause button, and resets the time to 0:00.
				case Preparing:
					if (audioService != null) {
						String nowPlayingText = audioService.getTrackTitle();
						setTrackTitle(nowPlayingText);
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					updatePlayButtons(false);
					resetBlink();
					// Stopped clears a real title to empty text but leaves the no_track
					// placeholder as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;

				// Playing brings the whole bar in line again, which also restarts the one-second
				// tick.
				case Playing:
					refreshPlayerUi();
					updatePlayButtons(true);
					resetBlink();
					break;

				// Paused shows the play button and stops the blinker.
				case Paused:
					updatePlayButtons(false);
					if (blinker != null)
						blinker.stop();
					break;

				default:
					break;
				}

				// The rows are redrawn after every state change.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();

				return;
			}
			// A position update moves the bar only if the bar has already been looked up.
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String progress = TimeFormatter.format(seekPosition);
					setCurrentTime(progress);
				}
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped is replaced by empty text when a real title is showing.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message, when one is sent.
				String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

}
