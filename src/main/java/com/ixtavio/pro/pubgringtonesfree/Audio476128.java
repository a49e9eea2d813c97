/*
 * Drives a playlist screen for bundled audio tracks: it builds or loads the track list, shows it
 * in a RecyclerView, and sends play, pause, stop, previous and next as intents to a bound
 * AudioService. onCreate wires the controls and either builds the playlist directly from resource
 * arrays or asks Audio476128_PlaylistManager to load or expand it. onStart binds the audio and
 * cache services and registers local broadcast receivers, and onStop undoes all of this. When a
 * connection or broadcast arrives, the service's playlist and this screen's playlist are
 * reconciled, the seek bar, title and buttons are refreshed, and a background task brings the
 * cache records into line. A context menu lets the user set a track as ringtone, notification or
 * alarm sound after write-settings and storage permission checks.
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
 * Acts as the click listener for every player control and as the adapter's row click and context
 * menu listener, so taps on list rows come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio476128 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered on the local broadcast manager in onStart for the audio service's state,
	 * position, now-playing, track and error actions, and unregistered in onStop. A broadcast is
	 * ignored whenever the service holds a playlist that does not match this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts unless this playlist is the one in the audio service
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			// A state change first restarts the cache sync so that row states such as playing,
			// streaming or paused follow the player. Only then are the controls updated for the
			// new state.
			if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action) ) {
				startCacheSync();
				// get the state from the intent, and the player type too (not used
				// currently)
				String stateText =
						intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);

				// now process based on state
				switch ( AudioService.PlayerState.valueOf(stateText) ) {
					// Shows the pause button and zeroes the time before any position broadcast
					// arrives. stopBlinking also makes the time view visible again in case it was
					// hidden during a pause.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Blanks the title unless it already shows the no-track placeholder, so a
					// stopped player leaves an empty title instead of overwriting the placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ( ( statusText != null ) &&
								!statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;

					// refreshPlayerUi reloads the duration and position and restarts the
					// one-second progress runnable, which stops rescheduling itself once playback
					// is no longer running.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// The current time view keeps blinking until a Preparing, Playing or Stopped
					// state calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// notify the track list adapter that its data has changed (only if
				// it exists already)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action) ) {
				// update the current position in the seekbar and the current time display
				if ( seekBar != null ) {
					// The same value drives the seek bar progress and the time text, so it must be
					// in the same unit as getDuration, which refreshPlayerUi uses as the bar's
					// maximum.
					int currentPosition = intent.getIntExtra(
							"com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action) ) {
				String nowPlayingText =
						intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track placeholder. Non-empty text is
				// blanked instead when the player is stopped and the title shows something other
				// than the placeholder, which matches how the Stopped state clears the title.
				if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
					nowPlayingText = getString(R.string.no_track);
				} else if ( ( audioService != null ) &&
						( audioService.getPlayerState() ==
								AudioService.PlayerState.Stopped ) && ( statusText != null ) &&
						!statusText.equals(getString(R.string.no_track)) ) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action) ) {
				// nothing to do when the track changes
			} else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action) ) {
				// The title changes only when the error broadcast carries a message; an error
				// without one leaves the current title in place.
				String errorMessage =
						intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles the replies of the playlist manager service. A loaded or expanded playlist replaces
	 * the playlist field, a failed load triggers expansion from resources, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before the field is replaced. The service receives the new playlist
				// only if it had none or was still on this screen's old one; running the same test
				// after the swap would compare against the new object.
				boolean syncService =
						( audioService != null ) && ( ( audioService.getPlaylist() == null ) ||
								audioService.getPlaylist().matches(playlist) );
				// The modes are read from preferences before the swap and copied onto the loaded
				// playlist, so the user's current shuffle and repeat choice beats whatever modes
				// were stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio476128_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					// replace our playlist object, keeping the current
					// repeat and shuffle mode
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so that the current index has already been moved to
					// the service's playing track when the adapter redraws.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// Hands the loaded playlist back to the manager service through its static
					// slot, which then writes the playlist file.
					savePlaylist();

					// the audio service was using our playlist, so hand it the new one
					if ( syncService ) {
						audioService.setPlaylist(playlist);
						// A new playlist in the service starts from position 0, as everywhere else
						// this class hands a playlist over.
						audioService.startPosition = 0;
					}

					refreshPlayerUi();
					// A paused player keeps its blinking time display after the list is replaced.
					if ( ( audioService != null ) && isPlayingThisPlaylist() &&
							( audioService.getPlayerState() == AudioService.PlayerState.Paused ) ) {
						startBlinking();
					}
				}
			} else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action) ) {
				// When no saved playlist could be loaded, the list is expanded from the resource
				// arrays, and the manager answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action) ) {
				// Mirrors the loaded path but does not save here, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean syncService =
						( audioService != null ) && ( ( audioService.getPlaylist() == null ) ||
								audioService.getPlaylist().matches(playlist) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio476128_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();

					if ( syncService ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is collapsed even when the manager returned no playlist, so a failed
				// expansion does not leave it spinning.
				hideRefreshProgress();
			} else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action) ) {
				// nothing to do once the playlist is saved
			} else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The status travels as an enum name, and valueOf throws on a name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra(
						"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch ( status ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expansion error changes the UI, by stopping the refresh spinner
						// started in expandPlaylist; save and load errors leave the screen
						// unchanged.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action) ) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		// Keeps at most one sync running. The older task is cancelled, its loop checks isCancelled
		// on every track, and onPostExecute skips the redraw for a cancelled task.
		if ( cacheUpdateTask != null ) {
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		cacheUpdateTask.owner = this;
		cacheUpdateTask.execute();
	}

	/**
	 * Background pass that reconciles the cache service's record for each track with the cache
	 * settings and the player. It sets or clears the kept flag depending on whether keep-cached is
	 * on and the cached file exists, queues auto downloads, and marks the service's current track
	 * as playing, streaming or paused. The returned flag tells onPostExecute whether any record
	 * changed.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio476128 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The shared fields are read once into locals, so a change on the main thread during
			// the loop does not switch objects halfway. Examples are onDestroy clearing
			// audioService and a broadcast replacing playlist.
			Playlist currentPlaylist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean needSave = false;

			// With no playlist or no connected cache service nothing is touched and the result is
			// false.
			if ( ( currentPlaylist != null ) &&
					( owner.audioCacheService != null ) ) {
				boolean useCache = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if ( audioService != null ) {
					// When the service plays another playlist, AudioItem.empty() stands for the
					// current item, so no track of this list is treated as the one playing.
					boolean samePlaylist =
							currentPlaylist.matches(audioService.getPlaylist());
					AudioItem currentItem =
							( samePlaylist ? audioService.getCurrentItem() :
									AudioItem.empty());
					int trackCount = currentPlaylist.size();
					for ( int i = 0; ( i < trackCount ) && !isCancelled(); i++ ) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if ( audioItem == null ) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);
						if ( owner.audioCacheService.isTracked(uri) ) {
							CacheItem cacheItem =
									owner.audioCacheService.getCacheItem(uri);
							// A kept record loses its kept flag when keep-cached is off or the
							// cached file is gone. For example, with keep-cached off and the file
							// present, kept becomes false and the list redraws.
							if ( cacheItem.kept ) {
								if ( !( useCache && owner.isCachedFileExisting(cacheItem.path) ) ) {
									owner.audioCacheService.setKept(uri,
											false);
									needSave = true;
								}
							} else if ( cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED ) {
								if ( useCache && owner.isCachedFileExisting(cacheItem.path) ) {
									owner.audioCacheService.setKept(
											uri, true);
								} else {
									owner.audioCacheService.setStatus(
											uri, CacheItem.CacheState.NONE);
								}
								needSave = true;
							}
							CacheItem.CacheState cacheItemState =
									cacheItem.state;
							// Queued records go to the downloader only with auto download on, and
							// only for tracks that are downloadable and not live streams.
							if ( autoDownload && ( cacheItemState ==
									CacheItem.CacheState.QUEUED ) ) {
								if ( audioItem.isDownloadable() &&
										!audioItem.source.isLive() ) {
									owner.audioCacheService.enqueueDownload(
											audioItem.uri);
								}
							} else if ( ( ( cacheItemState ==
									CacheItem.CacheState.PLAYING ) ||
									( cacheItemState ==
											CacheItem.CacheState.STREAMING ) ) &&
									( !samePlaylist || !isCurrentItem ) ) {
								owner.audioCacheService.setStatus(
										uri, CacheItem.CacheState.STOPPED);
								needSave = true;
							}
						}
						// The status of the current track follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused, and nothing otherwise. This runs
						// whether or not the uri was tracked before.
						if ( samePlaylist && isCurrentItem ) {
							if ( audioService.isPlaying() ) {
								if ( audioService.isStreaming() ) {
									owner.audioCacheService.setStatus(
											uri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(
											uri, CacheItem.CacheState.PLAYING);
								}
								needSave = true;
							} else if ( audioService.isPaused() ) {
								owner.audioCacheService.setStatus(
										uri, CacheItem.CacheState.PAUSED);
								needSave = true;
							}
						}
					}
				} else {
					int trackCount = currentPlaylist.size();
					for ( int i = 0; ( i < trackCount ) && !isCancelled(); i++ ) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if ( audioItem == null ) {
							continue;
						}
						String uri = audioItem.uri;
						if ( owner.audioCacheService.isTracked(uri) ) {
							CacheItem cacheItem =
									owner.audioCacheService.getCacheItem(uri);
							if ( cacheItem.kept ) {
								if ( useCache && owner.isCachedFileExisting(cacheItem.path) ) {
									continue;
								}
								owner.audioCacheService.setKept(uri,
										false);
							} else {
								if ( cacheItem.state !=
										CacheItem.CacheState.DOWNLOADED ) {
									continue;
								}
								if ( useCache && owner.isCachedFileExisting(cacheItem.path) ) {
									owner.audioCacheService.setKept(
											uri, true);
								} else {
									owner.audioCacheService.setStatus(
											uri, CacheItem.CacheState.NONE);
								}
							}
							needSave = true;
						}
					}
				}
			}

			// The flag is boxed because the raw AsyncTask passes its result as an Object, which
			// onPostExecute casts back.
			return new Boolean(needSave);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needSave = (Boolean) result;

			// The list is redrawn only for a task that was not cancelled and changed at least one
			// record, which avoids a redraw on every state broadcast.
			if ( !isCancelled() && needSave && ( owner.recyclerView != null ) ) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

		}


		/**
		 * Binds the task to the enclosing activity; startCacheSync sets owner again to the same
		 * instance.
		 */
		CacheUpdateTask() {
			owner = Audio476128.this;
		}
	}


	private static boolean enabled = true;
	/**
	 * One checker shared by all instances of this screen, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Copy of the text last passed to setTrackTitle. Several branches compare it with the no-track
	 * string to decide whether to overwrite the title, and it is saved and restored across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously, so
	 * nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks the cache binding so onStart binds only once and onStop unbinds only what was bound.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running sync, replaced by each startCacheSync and cancelled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings below hold the content of the track info dialog
	 * (id 2). fillTrackInfo or the metadata callback fills them before showDialog, onPrepareDialog
	 * writes them into the views, and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while the progress dialog (id 3) is shown, and the
	 * task doing the fetch. They are kept so that a cancel can stop the task and so that a
	 * recreated activity can restart the fetch.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Compared by isHtmlChanged against a live stream's uri; volatile because background callbacks
	 * and the main thread both reach this object.
	 */
	volatile String lastHtml;
	/**
	 * Result of Playlist.fromResources. When true, the playlist goes through the manager service
	 * for loading, expanding and saving; otherwise onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first of
	 * onServiceConnected or refreshList that finds both a playlist and a service clears it.
	 */
	private boolean shouldAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when an expansion starts before the options menu exists, so onCreateOptionsMenu can
	 * start the refresh spinner later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppResources.resolveDefault.
	 */
	int accentColor = -1;
	/**
	 * A ringtone request waiting for a permission answer. pendingRequestCode holds the request
	 * code (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track index; -1
	 * in both means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingRingtoneType;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * Starting tints, replaced in applyToolbarColors once the toolbar theme or swatch is known.
	 */
	private int iconColor = -536870913;
	private int iconColorAlt = -536870913;
	/**
	 * serviceBinding stops onStart or playTrack from calling bindService a second time while a
	 * bind is in flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * The capability flags below are set true in the constructor and nothing in this class changes
	 * them. The context menu and share menu still check them.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotificationSound;
	private boolean canSetAlarmSound;
	private boolean canShare;
	private boolean showShareMenu;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor and used by background task callbacks to post dialog work back to
	 * its thread.
	 */
	private final Handler handler;
	private int rotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once and then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private Runnable progressRunnable;

	/**
	 * Sets the defaults and creates the two service connections and the two runnables once. The
	 * same connection objects must be passed to both bindService and unbindService.
	 */
	public Audio476128() {
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		serviceBound = false;
		serviceBinding = false;
		canSetRingtone = true;
		canSetNotificationSound = true;
		canSetAlarmSound = true;
		canShare = true;
		showShareMenu = true;
		blinkVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		playerConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				// The service instance is taken from the binder's stored reference rather than a
				// method on the binder.
				audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
				serviceBound = true;
				refreshPlayerUi();

				if ( ( audioService != null ) && isPlayingThisPlaylist() &&
						( audioService.getPlayerState() == AudioService.PlayerState.Paused ) ) {
					startBlinking();
				}

				// Reconciles playlists after binding. If the service already has a non-empty
				// playlist that matches this screen's, this screen adopts the service's object so
				// both share the current index and order. If the service has none, or an empty
				// one, it is given this screen's playlist without autoplay.
				if ( ( playlist != null ) && ( audioService != null ) ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( ( servicePlaylist != null ) && ( servicePlaylist.size() != 0 ) ) {
						if ( playlist.matches(servicePlaylist) ) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
									(PlaylistAdapter) recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// Autoplay may start only when the service is idle, or paused on a different
					// playlist. For example, a service paused on another screen's list gives way,
					// while one that is playing or paused on this list keeps going.
					boolean canAutoPlay = !audioService.isActive() || ( audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ) );
					// An explicit track from the intent wins over playing track 0 by default. Both
					// flags are cleared either way, so autoplay happens at most once per launch.
					if ( autoPlayTrack >= 0 ) {
						if ( canAutoPlay ) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						shouldAutoPlay = false;
					} else if ( shouldAutoPlay ) {
						if ( canAutoPlay ) {
							playTrack(0);
						}
						shouldAutoPlay = false;
					}
				}

				updateIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}

		};
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
				cacheServiceBound = true;
				// Points the cache service at its record file and calls loadAndMerge with this
				// screen's file before the first sync runs.
				audioCacheService.setCurrentFileName("audio_cache.dat");
				audioCacheService.loadAndMerge(
						"Audio476128_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Clearing cacheServiceBound lets the next onStart bind the cache service again.
				cacheServiceBound = false;
				cacheHelper = null;
			}

		};
		// Each tick flips the current time view's visibility; stopBlinking halts the timer and
		// forces the view visible.
		blinker = new
				BlinkTimer(new Runnable() {

			@Override
			public final void run() {
				if ( currentTimeView != null ) {
					currentTimeView.setVisibility(
							( blinkVisible ? View.VISIBLE :
									View.INVISIBLE));
					blinkVisible = !blinkVisible;
				}
			}

		});
		// Reschedules itself every 1000 ms only while the service reports playing, so it stops on
		// its own after a pause or stop. refreshPlayerUi posts it again when playback resumes, and
		// a position of -1 shows 0:00.
		progressRunnable = new Runnable() {

			@Override
			public final void run() {
				if ( audioService != null ) {
					if ( seekBar != null ) {
						int currentPosition =
								audioService.getPosition();
						if ( currentPosition != -1 ) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.format(currentPosition));
						} else {
							seekBar.setProgress(currentPosition);
							setCurrentTime("0:00");
						}
						if ( audioService.isPlaying() ) {
							seekBar.postDelayed(progressRunnable,
									1000L);
						}
					}
				}
			}

		};
	}

	/**
	 * Builds the share and listening text. The title comes first, then album, year and artist in
	 * parentheses joined by commas, skipping empty parts, and remote items also get their uri
	 * after a space. For example, title "Intro" with only artist "Band" gives "Intro (Band)".
	 * Without a title the uri alone is used, and everything is wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem currentItem) {
		String text = "";
		if ( currentItem != null ) {
			if ( ( currentItem.title != null ) && ( currentItem.title.length() > 0 ) ) {
				text = currentItem.title;
				String album = currentItem.album;
				String year = currentItem.year;
				String comment = currentItem.artist;
				boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
				boolean hasYear = ( year != null ) && ( year.length() > 0 );
				boolean hasComment = ( comment != null ) && ( comment.length() > 0 );
				if ( hasAlbum || hasYear || hasComment ) {
					text += " (";
					if ( hasAlbum ) {
						text += album;
						if ( hasYear ) {
							text += ", " + year;
						}
						if ( hasComment ) {
							text += ", " + comment;
						}
					} else if ( hasYear ) {
						text += year;
						if ( hasComment ) {
							text += ", " + comment;
						}
					} else if ( hasComment ) {
						text += comment;
					}
					text += ")";
				}
				if ( currentItem.isRemote() ) {
					if ( text.length() > 0 ) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ( ( currentItem.uri != null ) &&
					( currentItem.uri.length() > 0 ) ) {
				text = currentItem.uri;
			}
		}
		return getString(R.string.listening_to,
				text);
	}

	/**
	 * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
	 * other value throws, and the callers here pass only these three.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch ( type ) {

			case 1 :
				typeLabel = getString(R.string.ringtone);
				break;

			case 2 :
				typeLabel = getString(
						R.string.notification_sound);
				break;

			case 4 :
				typeLabel = getString(R.string.alarm_sound);
				break;

			default :
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE, so a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm =
				(TelephonyManager) getSystemService("phone");
		if ( ( tm != null ) &&
				( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Writing system settings needs a separate grant from API 23 on; older releases allow it
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request, then asks the user first. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult picks up to replay the
	 * request. Cancel, dismiss or any other answer clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
						// showConfirmDialog gives both buttons this one listener, so the switch
						// tells them apart.
						switch ( which ) {

							case -1 :
								Intent intent =
										new Intent(
												"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse(
										"package:com.ixtavio.pro.pubgringtonesfree"));
								startActivityForResult(intent,
										50);
								break;

							case -2 :
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							default :
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
	}

	/**
	 * Second permission gate, after write settings. Without storage permission the platform
	 * request is made, behind a confirm dialog when a rationale should be shown, and
	 * onRequestPermissionsResult finishes the job using the stored values. With permission granted
	 * the ringtone is set right away.
	 */
	private void requestSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if ( ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE") ) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								switch ( which ) {

									// The stored request code is reused as the permission request
									// code, so onRequestPermissionsResult can map it back to the
									// sound type.
									case -1 :
										ActivityCompat.requestPermissions(
												Audio476128.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;

									case -2 :
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;

									default :
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 become sound types 1, 2 and 4. For example, an alarm
			// request (code 3) calls setRingtoneOrSound with type 4, which getTypeLabel names as
			// alarm sound.
			switch ( requestCode ) {

				case 1 :
					setRingtoneOrSound(trackIndex, 1);
					break;

				case 2 :
					setRingtoneOrSound(trackIndex, 2);
					break;

				case 3 :
					setRingtoneOrSound(trackIndex, 4);
					break;

				default :
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony when a ringtone is asked for. Each failure shows a long toast and
	 * stops. On success SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {
		if ( !"mounted".equals(Environment.getExternalStorageState()) ) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), 1).show();
			return;
		}
		if ( playlist == null ) {
			Toast.makeText(this, R.string.error_no_playlist,
					1).show();
			return;
		}
		AudioItem item = null;
		if ( playlist.isValidIndex(trackIndex) ) {
			item = playlist.getItem(trackIndex);
		}
		if ( item == null ) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item, 1).show();
			return;
		}
		if ( item.source.isLive() ) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getTypeLabel(type)), 1).show();
			return;
		}
		if ( !hasTelephony() && ( type == 1 ) ) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					1).show();
			return;
		}

		Intent setRingtoneService =
				new Intent(this, SetRingtoneService.class);
		setRingtoneService.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneService.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneService.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneService);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a back
	 * press or outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		( new AlertDialog.Builder(this) )
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast, so quick successive messages replace the text instead of stacking up. Null
	 * or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if ( ( toastText != null ) && ( toastText.length() > 0 ) ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "",
						0);
			}
			if ( toast != null ) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. List position and track state
	 * go to getPreferences(0), the activity's own file, so the two groups live in different
	 * stores.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0);
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) together with the
	 * playlist's player state and current index. It is skipped when no layout manager exists yet,
	 * and commit writes synchronously.
	 */
	private void savePreferences() {
		if ( layoutManager != null ) {
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( itemPosition == RecyclerView.NO_POSITION ) {
				itemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex",
							itemPosition);
					if ( playlist != null ) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The saved preference decides, defaulting to SEQUENTIAL when the key is absent, and valueOf
	 * throws on a stored name that is not a ShuffleMode. The playlist and service fallbacks apply
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, shuffling each when SHUFFLE
	 * is chosen. The service playlist is shuffled again only when isSameAs is false against this
	 * screen's playlist, and always when this screen has no playlist. The indicator is then
	 * updated, the mode persisted and the optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist albumPlaylist = playlist;
		if ( albumPlaylist != null ) {
			albumPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				albumPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist =
				( audioService != null ? audioService.getPlaylist() :
						null);
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean needShuffle = true;
				if ( albumPlaylist != null ) {
					needShuffle = !servicePlaylist.isSameAs(albumPlaylist);
				}
				if ( needShuffle ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if ( ( toastText != null ) && ( toastText.length() > 0 ) ) {
			showToast(toastText);
		}
	}

	/**
	 * Same rule as getShuffleMode: the saved REPEAT_MODE wins, defaulting to OFF, and the
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator, persists it, then
	 * toasts when text is given; the options menu passes null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if ( ( toastText != null ) && ( toastText.length() > 0 ) ) {
			showToast(toastText);
		}
	}

	/**
	 * The manager reads the playlist from its static slot rather than from the intent, so
	 * setCurrentPlaylist must come before startService. The reply arrives as PLAYLIST_SAVED or
	 * ERROR.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent =
				new Intent(
						"com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.action.SAVE", null, this,
						Audio476128_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
				"Audio476128_playlist.json");
		Audio476128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * maxAge is in milliseconds. onCreate and onRestart pass 86400000, one day, and onCreate
	 * passes 0 while a track info dialog is shown or being fetched. The reply is PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent =
				new Intent(
						"com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.action.LOAD", null, this,
						Audio476128_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
				"Audio476128_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadPlaylistIntent);
	}

	/**
	 * Builds an expandable playlist with this screen's key, current modes and owner, puts it in
	 * the manager's static slot, and sends the ids of the four resource arrays so the service can
	 * fill it. The service is also told to save the result. The refresh spinner starts afterwards.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio476128_PlaylistManager.class);


		Playlist.PlaylistExpander pmBuilder =
				new Playlist.PlaylistExpander(this);
		pmBuilder.playlistKey = "Audio476128/playlist_906522_714185_476128";
		pmBuilder.mode = Playlist.ExpandMode.AUTOMATIC;
		pmBuilder.shuffleMode = getShuffleMode();
		pmBuilder.repeatMode = getRepeatMode();
		pmBuilder.owner = getClass().getName();
		Playlist expandablePlaylist = pmBuilder.build();
		Audio476128_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio476128_track_files);
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio476128_track_titles);
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio476128_track_descriptions);
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio476128_track_types);
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
				"Audio476128_playlist.json");
		expandIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		updateRefreshMenu();
	}

	/**
	 * Shows the refresh spinner by expanding the menu item's action view. If the menu is not built
	 * yet, startProgressWhenReady is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void updateRefreshMenu() {
		boolean showRefreshProgress = true;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}

		startProgressWhenReady = showRefreshProgress;
	}

	/**
	 * Also clears startProgressWhenReady so a menu built later does not start a spinner for an
	 * expansion that has finished.
	 */
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The first call creates the adapter, with this activity as context and as both listeners;
	 * later calls swap in the new playlist. The saved listIndex scroll position is restored.
	 * Autoplay is then tried with the same canAutoPlay rule as onServiceConnected, which matters
	 * when the playlist arrives after the service is already bound.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio476128));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ( ( playlist != null ) && ( audioService != null ) ) {
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ( !audioService.isActive() || ( audioService.isPaused() && !samePlaylist ) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if ( !shouldAutoPlay ) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ( !audioService.isActive() || ( audioService.isPaused() && !samePlaylist ) ) {
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop drops the cached view. When the
	 * service holds this playlist, the bar is enabled, its maximum set to the duration, the time
	 * texts filled, progress ticking started and a user-seek listener attached. Otherwise
	 * everything is reset to zero with the no-track title.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( ( audioService != null ) && isPlayingThisPlaylist() ) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no title view is cached yet, no
					// status is known, or the placeholder is showing, so an error message or blank
					// title is not overwritten here.
					if ( ( trackTitleView == null ) || ( statusText == null ) ||
							statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					String currentText;
					if ( currentPosition != -1 ) {
						seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTime(currentText);

					String totalText;
					int totalTime = audioService.getDuration();
					if ( totalTime != -1 ) {
						totalText = TimeFormatter.format(totalTime);
					} else {
						totalText = "0:00";
					}
					setTotalTime(totalText);

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Attached on every refresh and replacing the previous listener. A user drag seeks
				// only when this playlist is the service's; otherwise it just moves the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar,
							int position, boolean fromUser) {
						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isPlayingThisPlaylist() ) {
									audioService.seekTo(position);
								}
								setCurrentTime(TimeFormatter.format(position));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(
							SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this screen's, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return ( ( audioService != null ) && ( playlist != null ) &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * False for a null or empty name or when the cache service is not connected; otherwise the
	 * file at the cache service's path decides.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ) &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Moves the playlist's current index first, even if nothing starts. With an adapter item and a
	 * service, the service gets the playlist and a play intent carrying TRACK_INDEX. The cached
	 * title view is dropped so the next setTrackTitle looks it up again. An unbound service is
	 * bound, otherwise the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null ) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if ( ( item != null ) && ( audioService != null ) ) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			audioIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
					trackIndex);
			startService(audioIntent);

			trackTitleView = null;

			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(audioIntent, playerConnection, 1);
			} else {
				refreshPlayerUi();
			}
		}
	}

	// hands the new playlist to the audio service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The current track is relocated only when the service's playlist is not the same as the
		// playlist field but matches the new one. It is found in the new list by the same index
		// when that index holds the same item, else by item, else by uri. For example, a service
		// playing X at index 4 while the new list has X at index 2 gives current index 2.
		if ( ( audioService != null ) && ( newPlaylist != null ) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.isDebugEnabled();
				if ( !servicePlaylist.isSameAs(playlist) ) {
					// A service playing an unrelated playlist keeps it; only a matching or empty
					// service is handed the new one.
					if ( !servicePlaylist.matches(newPlaylist) ) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( ( currentIndex == -1 ) || !AudioItem.isSame(
							newPlaylist.getItem(currentIndex),
							audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							currentIndex = newPlaylist.indexOf(item);
							if ( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex(currentIndex) ) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's player state so saved and redrawn rows
				// show the right state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it; the time text is zeroed either way.
	 */
	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up; visibility 0 is View.VISIBLE, so
		// the text never stays hidden after blinking.
		if ( ( blinker != null ) && ( currentTimeView != null ) ) {
			blinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The pause button shows only when requested and the service holds this playlist; in every
	 * case exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		showPause = ( showPause && isPlayingThisPlaylist());
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText changes even when the view is missing, so the text can still be saved and
	 * reapplied after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentText) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(currentText);
		}
	}

	private void setTotalTime(String totalText) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(totalText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with iconColor; every other mode resets
	 * the shuffle icon and tints it with iconColorAlt.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleImage != null ) {
			switch ( shuffleMode ) {

				case SEQUENTIAL :
					shuffleImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(iconColorAlt,
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE :
					shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default :
					shuffleImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(iconColorAlt,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with iconColor,
	 * while OFF and unknown modes use iconColorAlt.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatImage != null ) {
			switch ( repeatMode ) {

				case OFF :
					repeatImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColorAlt,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK :
					repeatImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS :
					repeatImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default :
					repeatImage.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColorAlt,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only for a non-null value that differs from lastHtml, so a null uri never counts as
	 * changed.
	 */
	private boolean isHtmlChanged(String newHtml) {
		return ( ( newHtml != null ) && !newHtml.equals(lastHtml) );
	}

	/**
	 * -1 means the icon color should be read from the toolbar theme; if no theme resolves,
	 * iconColor keeps its previous value. iconColorAlt is the theme's contrast color against
	 * iconColor, or iconColor itself without a theme. Transport controls and time texts get
	 * iconColor, while shuffle and repeat get iconColorAlt until their indicators are updated.
	 */
	private void applyToolbarColors(int playerControlsIconColor) {
		if ( playerControlsIconColor == -1 ) {
			int styleResId = ThemeUtils.resolveThemeResId(this,
					R.attr.toolbar_theme);
			if ( styleResId != 0 ) {
				playerControlsIconColor = ThemeUtils.readColor(
						ThemeUtils.themeFor(this, styleResId));
				iconColor = playerControlsIconColor;
			}
		} else {
			iconColor = playerControlsIconColor;
		}

		iconColorAlt = iconColor;
		int styleResId =
				ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if ( styleResId != 0 ) {
			iconColorAlt = ThemeUtils.contrastColor(
					ThemeUtils.themeFor(this, styleResId), iconColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if ( playImage != null ) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage =
				(ImageView) findViewById(R.id.pause);
		if ( pauseImage != null ) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView =
				(TextView) findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setTextColor(iconColor);
		}
		TextView currentView =
				(TextView) findViewById(R.id.time_current);
		if ( currentView != null ) {
			currentView.setTextColor(iconColor);
		}
		ImageView prevButton =
				(ImageView) findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton =
				(ImageView) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleImage != null ) {
			shuffleImage.setColorFilter(iconColorAlt,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage =
				(ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatImage != null ) {
			repeatImage.setColorFilter(iconColorAlt,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalView =
				(TextView) findViewById(R.id.time_total);
		if ( totalView != null ) {
			totalView.setTextColor(iconColor);
		}
	}

	// copies the item and stream details into the track info fields
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
		String shoutcastText;
		// Station details are used only when info is not the empty() instance, compared by
		// identity. The station name is then placed under the title after a blank line, and a
		// block of online status, listener counts, peak, maximum and bitrate is built. Artist,
		// album and year are always blank on this path.
		if ( ( info != null ) && ( info != ShoutcastInfo.empty() ) ) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getStationName().length() > 0 ?
					audioItem.title + newLine + newLine + info.getStationName() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * The pending markers are cleared at once. The dialog work is posted to the handler: remove
	 * the progress dialog (id 3), fill the fields, reset the scroll and show the info dialog (id
	 * 2).
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		pendingInfoTask = null;
		pendingAudioItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(audioItem.uri);
				}

			});
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if ( index < 0 ) {
			return;
		}
		playTrack(index);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, and onContextItemSelected reads both back. The ringtone
	 * entry is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			int trackIndex) {
		if ( ( playlist != null ) && playlist.isValidIndex(trackIndex) ) {
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( canSetRingtone && hasTelephony() ) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if ( canSetNotificationSound ) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if ( canSetAlarmSound ) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if ( canShare ) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476128_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 50 is the request code used when opening the write-settings screen. The result code is
		// ignored and the permission is checked directly; if granted, the stored request goes
		// through requestSetRingtone, which checks storage permission next.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( ( pendingRequestCode != -1 ) &&
						( pendingRingtoneType != -1 ) ) {
					requestSetRingtone(pendingRequestCode,
							pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if ( v != null ) {
			// Play hands the playlist to the service and plays its current index, or 0 without a
			// playlist, through a start intent instead of a direct call.
			if ( v.getId() == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					int trackIndex = ( ( playlist != null ) ? playlist.getCurrentIndex() :
							0 );
					Intent playIntent =
							new Intent(audioService.getPlayAction(),
									null, this, audioService.getClass());
					playIntent.putExtra(
							"com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( v.getId() == R.id.pause ) {
				if ( audioService != null ) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if ( v.getId() == R.id.stop ) {
				if ( audioService != null ) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
			} else if ( v.getId() == R.id.prev ) {
				// When the service holds this playlist, previous and next go through it. Otherwise
				// only the local cursor moves and the list redraws, so the next play starts from
				// the new position.
				if ( isPlayingThisPlaylist() ) {
					Intent previousIntent =
							new Intent(audioService.getPreviousAction(),
									null, this, audioService.getClass());
					startService(previousIntent);
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1).show();
				}
			} else if ( v.getId() == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if ( playlist != null ) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1).show();
				}
			} else if ( v.getId() == R.id.indicator_shuffle ) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each step with a toast.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if ( v.getId() == R.id.indicator_repeat ) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode ) {

					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default :
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set when the menu was built; -1 and unlisted groups go to
		// the superclass. A break falls through to the final return true, so a listed group counts
		// as handled even when it did nothing.
		int index = item.getItemId();
		if ( index == -1 ) {
			return super.onContextItemSelected(item);
		}
		switch ( item.getGroupId() ) {

			case 1 :
				// Each sound group checks write settings first, then storage inside
				// requestSetRingtone; the numbers 1, 2 and 3 become the pending request code.
				if ( canSetRingtone ) {
					if ( canWriteSettings() ) {
						requestSetRingtone(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2 :
				if ( canSetNotificationSound ) {
					if ( canWriteSettings() ) {
						requestSetRingtone(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3 :
				if ( canSetAlarmSound ) {
					if ( canWriteSettings() ) {
						requestSetRingtone(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4 :
				if ( canShare ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(index);
						if ( audioItem != null ) {
							String audioDescription = buildTrackDescription(
									audioItem);
							// With an empty description the share text falls back to listening_to
							// with the app label.
							String shareText = audioDescription.length() == 0 ?
									getString(R.string.listening_to,
											AppResources.getLabel(this, accentColor)) :
									audioDescription;
							intent = new Intent(
									"android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra(
									"android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								1).show();
					}
					if ( intent != null ) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6 :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						audioItem.source.isLive();
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11 :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( ( audioItem != null ) &&
							audioItem.isDownloadable() && !audioItem.source.isLive() ) {
						// A fresh request code keeps this PendingIntent distinct, since
						// PendingIntents with equal intents and request codes are shared by the
						// platform.
						int requestCode = IdGenerator.next();
						Playlist plist = playlist;
						String title = audioItem.title;
						Intent trackIntent =
								new Intent(
										"com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY",
										null, this,
										AudioService.class);
						trackIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
						trackIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
						if ( plist != null ) {
							trackIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", plist.id);
						}
						trackIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
								Audio476128_PlaylistManager.getActionPrefix());
						if ( ( title != null ) && !title.isEmpty() ) {
							trackIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
						}
						Intent loadIntent =
								Audio476128_PlaylistManager.createLoadIntent(
										this, "Audio476128_playlist.json");
						// Alongside the playlist id and action prefix, the play intent carries a
						// pending intent that starts the manager's load of the saved playlist
						// file.
						trackIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent =
								PendingIntent.getService(this, requestCode,
										trackIntent, 0);
						if ( autoplayIntent == null ) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service, 1).show();
							return true;
						}
						// With the cache service bound, the download is requested directly with
						// the autoplay intent; otherwise the service is started with a DOWNLOAD
						// intent carrying the uri, the autoplay flag and the pending intent.
						if ( audioCacheService != null ) {
							audioCacheService.download(audioItem.uri, false, true,
									autoplayIntent);
						} else {
							Intent cacheIntent =
									new Intent(
											"com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12 :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( ( audioItem != null ) &&
							audioItem.isDownloadable() && !audioItem.source.isLive() ) {
						if ( audioCacheService != null ) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						Intent cacheIntent =
								new Intent(
										"com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;

			case 13 :
				if ( ( playlist != null ) && ( audioCacheService != null ) ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 14 :
			case 15 :
				playTrack(index);
				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16 :
				// Pause and stop from the menu act only on the service's current track of this
				// playlist; other rows fall through as handled without effect.
				if ( ( audioService != null ) && ( playlist != null ) &&
						playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == index ) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case 17 :
				if ( ( audioService != null ) && ( playlist != null ) &&
						playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == index ) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			case 18 :
				if ( ( audioService != null ) && ( playlist != null ) ) {
					boolean updated = false;
					// Resets saved progress to 0. The current track is also sought to the start in
					// the service; any other track only has its cache progress reset, and the list
					// redraws when something changed.
					if ( playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == index ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if ( audioCacheService != null ) {
							audioCacheService.setProgress2(
									playlist.getUri(index), 0);
						}
						updated = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress2(
								playlist.getUri(index), 0);
						updated = true;
					}

					if ( updated ) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19 :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent.
						if ( audioCacheService != null ) {
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent =
								new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
						cacheIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls are inflated and wired before any UI update, the
		// recycler must exist before refreshList, and saved state is restored before deciding how
		// to get the playlist.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio476128_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(-1);
			if ( stub.inflate() == null ) {
				// 8 is View.GONE, hiding the stub when inflation produced nothing.
				stub.setVisibility(8);
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if ( accentColor == -1 ) {
			accentColor = AppResources.resolveDefault(this);
		}
		boolean gettingTrackInfo;
		if ( savedInstanceState != null ) {
			// A saved pending item means a fetch was running, which also counts as getting track
			// info for the load age below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingAudioItem != null ) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if ( intent != null ) {
			// The autoplay track is read only on a fresh start, so a rotation does not play the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		shouldAutoPlay = ( savedInstanceState == null ) && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded with a one-day max age, or 0
		// while track info is involved. A plain playlist is built straight from the four resource
		// arrays and shown at once.
		if ( !Audio476128_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476128_track_types,
					R.array.Audio476128_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander pmBuilder = new Playlist.PlaylistExpander(this);
				pmBuilder.playlistKey = "Audio476128/playlist_906522_714185_476128";
				Playlist.PlaylistExpander resourceBuilder = pmBuilder.withResources(this,
						R.array.Audio476128_track_files,
						R.array.Audio476128_track_titles,
						R.array.Audio476128_track_descriptions,
						R.array.Audio476128_track_types);
				resourceBuilder.mode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its result will arrive by broadcast. On a fresh start
			// only the flags are recomputed, and a running expansion gets its spinner.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.fromResources(this,
						R.array.Audio476128_track_types,
						R.array.Audio476128_track_files);
			}
			if ( Audio476128_PlaylistManager.isExpanding(this) ) {
				updateRefreshMenu();
			}
		}
		// The volume keys control playback volume.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Keeps the display rotation at creation time in the rotation field.
		Display defaultDisplay = ( (WindowManager) getSystemService("window") ).getDefaultDisplay();
		if ( defaultDisplay != null ) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors to take the icon color from the toolbar theme until a swatch
		// is ready.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, whose content onPrepareDialog fills in, and closing it
		// clears showingTrackInfo. Dialog 3 is the indeterminate progress shown while details
		// load, and cancelling it stops the fetch task and removes the dialog so it is rebuilt
		// next time.
		switch ( id ) {

			case 2 :
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return ( new AlertDialog.Builder(this) )
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							DialogInterface dialog) {
						showingTrackInfo = false;
					}

				})
						.create();

			case 3 :
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							DialogInterface dialog) {
						if ( pendingInfoTask != null ) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}

				});

				return pd;

			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareMenu ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its own
				// icon.
				shareItem.setShowAsAction(2);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Its reference is stored so the
		// spinner can be toggled, and a spinner requested before the menu existed starts now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				updateRefreshMenu();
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
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops a running metadata fetch so its callbacks find no pending item; the service
		// reference is dropped.
		if ( pendingInfoTask != null ) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch ( item.getItemId() ) {

			case R.id.goto_current_track :
				Toast.makeText(this,
						R.string.no_current_track, 1).show();
				break;

			case R.id.refresh :
				// Refresh saves the list position first so refreshList can scroll back to it after
				// the expansion.
				savePreferences();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
				} else {
					handled = false;
				}
				break;

			case R.id.share :
				String messageText = "";
				// Share prefers the service's current title, plus the uri for remote tracks, then
				// this playlist's current item, and finally the app label.
				if ( ( audioService != null ) &&
						audioService.hasTrack() ) {
					String title = audioService.getTrackTitle();
					if ( ( title != null ) && ( title.length() > 0 ) &&
							!title.equals(getString(
									R.string.no_track)) ) {
						messageText = getString(
								R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( ( currentItem != null ) && currentItem.isRemote() ) {
						if ( messageText.length() > 0 ) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				} else if ( ( playlist != null ) &&
						( playlist.getCurrentIndex() != -1 ) ) {
					messageText = buildTrackDescription(
							playlist.getCurrentItem());
				}
				if ( messageText.length() == 0 ) {
					messageText = getString(
							R.string.listening_to,
							AppResources.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(
						"android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT",
						messageText);
				startActivity(shareIntent);
				break;

			// Both shuffle options apply the mode and then return false, so the superclass also
			// receives these items.
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop :
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()));
				}
				break;

			default :
				handled = false;
				break;
		}
		if ( handled ) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and track state are saved on every pause, so refreshList can restore
		// them after recreation.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, station, description) shows its heading, divider and
		// text only when its text is non-empty, and hides all three otherwise. The scroll offset
		// is restored in a posted runnable so it runs after layout.
		if ( id == 2 ) {
			if ( showingTrackInfo && ( trackInfoView != null ) ) {
				TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleTextView != null ) {
					titleTextView.setText(
							( trackInfoTitle != null ) &&
									( trackInfoTitle.length() > 0 ) ? trackInfoTitle :
									getString(R.string.track_has_no_title));
				}
				View artistHeadingView =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( ( trackInfoArtist != null ) &&
						( trackInfoArtist.length() > 0 ) ) {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if ( artistTextView != null ) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility(View.GONE);
					}
					if ( artistTextView != null ) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if ( ( trackInfoAlbum != null ) &&
						( trackInfoAlbum.length() > 0 ) ) {
					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if ( albumTextView != null ) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility(View.GONE);
					}
					if ( albumTextView != null ) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if ( ( trackInfoYear != null ) &&
						( trackInfoYear.length() > 0 ) ) {
					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if ( yearLineView != null ) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if ( yearTextView != null ) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if ( yearLineView != null ) {
						yearLineView.setVisibility(View.GONE);
					}
					if ( yearTextView != null ) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( ( trackInfoShoutcast != null ) &&
						( trackInfoShoutcast.length() > 0 ) ) {
					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if ( ( trackInfoDescription != null ) &&
						( trackInfoDescription.length() > 0 ) ) {
					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if ( id == 3 ) {
			final AudioItem audioItem = pendingAudioItem;
			if ( audioItem != null ) {
				if ( audioItem.source.isLive() ) {
					if ( isHtmlChanged(audioItem.uri) ) {
						pendingAudioItem = audioItem;
						HtmlFetchTask.ResponseCallback htmlCallbacks =
								new HtmlFetchTask.ResponseCallback() {

							@Override
							public final void onResponseError(int errorCode) {
								onResponseReady(null);
							}

							@Override
							public final void onResponseReady(ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}

						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallbacks);
						pendingInfoTask = htmlTask;
						htmlTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				pendingAudioItem = audioItem;
				MediaMetadataTaskCallback callbacks =
						new MediaMetadataTaskCallback() {

					@Override
					public final void onIOException(IOException e) {
						onMetadataReceived(null, null, null, null, null);
					}

					@Override
					public final void onMetadataReceived(final String title,
							final String artist, final String album, final String year, String description) {
						pendingAudioItem = null;
						pendingInfoTask = null;
						if ( handler != null ) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = ( ( title != null ) && ( title.length() > 0 ) ) ?
											title : audioItem.title;
									trackInfoArtist = ( artist != null ) ?
											artist : "";
									trackInfoAlbum = ( album != null ) ?
											album : "";
									trackInfoYear = ( year != null ) ?
											year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}

				};
				if ( audioItem.isLocal() ) {
					AssetMetadataTask trackInfoTask = new AssetMetadataTask(callbacks);
					pendingInfoTask = trackInfoTask;
					try {
						String fileName = audioItem.uri;
						// The asset path joins the playlist folder and the uri. For example,
						// folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or
						// empty folder gives "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = ( folder != null ) && !"".equals(folder) ?
								folder + "/" + fileName : fileName;
						trackInfoTask.execute(
								new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
						pendingAudioItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callbacks);
				pendingInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is simply
			// removed.
			if ( handler != null ) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries for the saved shuffle and repeat modes each time the menu
		// opens; repeat defaults to the off entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleModeItem != null ) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if ( shuffleModeSubMenu != null ) {
				MenuItem shuffleOptionItem =
						shuffleModeSubMenu.findItem(getShuffleMode() ==
								Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if ( shuffleOptionItem != null ) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if ( repeatModeItem != null ) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if ( repeatModeSubMenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatOptionItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {

					case ONE_TRACK :
						repeatOptionItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS :
						repeatOptionItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatOptionItem =
						repeatModeSubMenu.findItem(repeatOptionItemId);
				if ( repeatOptionItem != null ) {
					repeatOptionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 become sound types 1, 2 and 4, using the stored track index. A
		// denied permission does nothing, and the pending request is cleared in every case.
		switch ( requestCode ) {

			case 1 :
				if ( ( grantResults.length > 0 ) &&
						( grantResults[0] == 0 )) {
					setRingtoneOrSound(pendingRingtoneType,
							1);
				}
				break;

			case 2 :
				if ( ( grantResults.length > 0 ) &&
						( grantResults[0] == 0 )) {
					setRingtoneOrSound(pendingRingtoneType,
							2);
				}
				break;

			case 3 :
				if ( ( grantResults.length > 0 ) &&
						( grantResults[0] == 0 )) {
					setRingtoneOrSound(pendingRingtoneType,
							4);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's status is re-checked on restart: EXPANDED starts
		// another expansion, and SAVED reloads with a one-day max age.
		if ( playlistExpandable ) {
			AdManager.resume();
			PlaylistStatus status =
					Audio476128_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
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
		// Records that the activity is being kept across a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingAudioItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
		if ( showingTrackInfo && ( trackInfoView != null ) ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read on each start. The AudioService is bound with its START
		// action unless bound or binding, and the cache service is bound if not yet bound.
		playerType = PodcastPreferences.getPlayerType(this);
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, playerConnection, 1);
		}
		if ( !cacheServiceBound ) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null; onStop unregisters and nulls them, so each
		// start registers exactly one of each.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		// Shows the no-track state right away; onServiceConnected refreshes again once the service
		// arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if ( playlistExpandable && !Audio476128_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		if ( cacheUpdateTask != null ) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if ( serviceBound ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheServiceBound ) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next refresh looks them up again, and the spinner is
		// collapsed along with startProgressWhenReady.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int playerControlsIconColor) {
		// A toolbar color of -1 leaves the controls' background as it is; the icon color is
		// applied in both cases.
		if ( toolbarColor != -1 ) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if ( musicControls != null ) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(playerControlsIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Called by the base activity in place of a layout id in onCreate; audio_main must contain
		// the stub, recycler and ad layout looked up there.
		setContentView(R.layout.audio_main);
	}
}
