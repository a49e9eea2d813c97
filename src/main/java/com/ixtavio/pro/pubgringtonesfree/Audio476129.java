/*
 * Shows a list of audio tracks and lets the user play them through a bound playback service. It
 * also lets the user set a track as ringtone, notification or alarm sound, share it, view its
 * details, and manage cached downloads through a bound cache service. The playlist is either built
 * straight from resource arrays or loaded and expanded by a playlist manager service, which
 * reports back through local broadcasts; the receivers for these are registered in onStart and
 * removed in onStop. The `playlist` and `audioService` fields are shared by most methods, and
 * isPlayingPlaylist (a matches() test between them) decides whether the controls reflect this
 * screen's list. Shuffle and repeat modes are saved in shared preferences and applied to both the
 * local and the service playlist. The permission flow keeps a pending request code and track index
 * across dialogs, permission results and the settings screen.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshList passes `this` into the adapter
 * constructor more than once.
 */
public class Audio476129 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Lowercases a fixed literal, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected or onStop, so it
	 * reflects a live binding rather than a requested one.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so that onStart and playTrackAt do not issue a second bind
	 * while one is pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with a default, and the share actions use
	 * its label when no track text is available.
	 */
	int titleResId = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	
	private String statusText;
	
	/**
	 * True when the resource arrays call for the playlist manager to load or expand the list; it
	 * is kept across recreation through the instance state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; refreshList or
	 * onServiceConnected consume it once to play track 0, whichever sees both the playlist and the
	 * service first.
	 */
	private boolean startPlayback;
	private int rotation = -1;
	
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressActive;
	/**
	 * Controls whether the options menu keeps the refresh item at all.
	 */
	private boolean needRefresh;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The activity's own list; onServiceConnected may replace it with the service's instance when
	 * the two match, so both then share one current index.
	 */
	private Playlist playlist;
	private CacheHelper cacheHelper;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch; reset to -1
	 * once it has been acted on.
	 */
	private int autoPlayIndex = -1;
	
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the service instance, which this activity then
			// calls directly instead of going through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist handover below, so the controls first reflect whatever the
			// service was already doing.
			refreshPlaybackUi();
			
			// Resumes the blinking time display when the service is paused on this list, matching
			// what the Paused broadcast does.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// The service has no list yet, so it takes this one without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already plays an equivalent list, the activity adopts the
					// service's object so that index and state changes made by the service show up
					// in the adapter.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				boolean samePlaylist = playlist.matches(servicePlaylist);
				// Auto-play starts only when the service is idle, or when it is paused on a
				// different list; for example, if the service is paused on this same list,
				// samePlaylist is true and mayAutoPlay is false, so the user's paused track is not
				// replaced.
				boolean mayAutoPlay = !audioService.isActive() || (audioService.isPaused() && !samePlaylist);
				// An explicit track index takes precedence over startPlayback. Both flags are
				// cleared even when playback was not started, so auto-play is tried at most once
				// per launch.
				if (autoPlayIndex >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					startPlayback = false;
				} else if (startPlayback) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					startPlayback = false;
				}
			}
			// Icons follow the saved preferences rather than the service's own modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
			
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Unlike the playback connection, this reference is used without a null check in the
			// lines below.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			// Sets the shared cache file name and merges this screen's own cache file into it
			// before the first sync, so the sync sees both sets of records.
			cacheService.setCurrentFileName("audio_cache.dat");
			cacheService.loadAndMerge("Audio476129_cache.dat");
			// Started here because the sync needs cacheService; until the bind completes, each
			// task returns early with nothing changed.
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// The helper is dropped with the cache binding.
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible, which shows that
	 * playback is paused; it is started on Paused and stopped by stopBlinking, which also restores
	 * visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing and reschedules itself only in that
	 * case, so the loop ends by itself after a pause or stop. A position of -1 means no position:
	 * the bar is given -1 and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position!= -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text from only the non-empty parts, for example title "Intro" with artist
	 * "Band" and no album or year gives "Intro (Band)". A remote item also has its URI appended
	 * after a space. When the title is empty the URI alone is used, and the result always passes
	 * through the listening_to format, even for a null item.
	 */
	private String describeItem(AudioItem audioItem) {
		String shareString = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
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
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += audioItem.uri;
				}
				
				shareString = title;
			} else {
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					shareString = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, shareString);
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The code and index are
	 * stored first because a permission result arrives later in onRequestPermissionsResult, which
	 * reads pendingTrackIndex instead of the arguments.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog is shown first and the
			// request is made only on OK. Cancel, the negative button or dismissal all clear the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio476129.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once and the pending pair is
			// cleared, because no result callback will follow.
			switch(requestCode) {
				case 1:
					setSelectedAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSelectedAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSelectedAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
	 * along with it; onCreate passes 0 when a track-info dialog is being restored and one day
	 * otherwise, and onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
	    Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.action.LOAD", null,
	    		this, Audio476129_PlaylistManager.class);
	    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476129_playlist.json");
	    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
	}

	/**
	 * May be called from a fetch task's callback, so all view work is posted to the main-thread
	 * handler. The task and pending item are cleared at once, so that a later onSaveInstanceState
	 * does not store a request that has already finished.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							String shoutcastString = "";
							
							// The station block is built only for a non-null result other than the
							// ShoutcastInfo.empty() instance, compared by identity; error paths
							// pass that instance to get a plain title.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
								String newLine = System.getProperty("line.separator");
								
								String shoutcastTitle = shoutcastInfo.getStationName();
								if (shoutcastTitle.length() > 0) {
									// A non-empty station name is shown below the track title
									// after two line separators.
									trackInfoTitle = audioItem.title + newLine + newLine + shoutcastTitle;
								} else {
									trackInfoTitle = audioItem.title;
								}
								
								shoutcastString = getString((shoutcastInfo.online != 0) ?
										R.string.metadata_status_online :
											R.string.metadata_status_offline);
								shoutcastString += newLine;
								shoutcastString += getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners, shoutcastInfo.totalListeners);
								shoutcastString += newLine;
								shoutcastString += getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners);
								shoutcastString += newLine;
								shoutcastString += getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners);
								shoutcastString += newLine;
								shoutcastString += getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);
							} else {
								trackInfoTitle = audioItem.title;
							}
							
							trackInfoShoutcast = shoutcastString;
							
							// Artist, album and year are blanked because this path has no tag
							// metadata, so onPrepareDialog hides those sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							
							trackInfoDescription = audioItem.description;
							
							// A new dialog starts scrolled to the top; only a restored dialog
							// keeps the saved offset.
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							
							isNewHtml(audioItem.uri);
						}
					}
			);
		}
	}
	
	private int pendingRequestCode = -1; // 1 = ringtone, 2 = notification, 3 = alarm
	/**
	 * -1 means nothing is pending; every path that finishes or abandons a request resets both
	 * fields together.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Both start with the same value; applyThemeColor later derives them from the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
		
	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
	 * mode reset the drawable and apply the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		 ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		 if (imageButton != null) {
			 switch (mode) {
			 	case SEQUENTIAL:
			 		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			 		imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			 		break;
			 	case SHUFFLE:
			 		imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			 		break;
				default:
			 		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			 		imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			 		break;
			 }
		 }
	}
	
	/**
	 * Applies the mode to the local list and to the service's list, then updates the icon, saves
	 * the mode name under PLAYLIST_MODE and shows the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when isSameAs says it differs from the local
			// list, or when there is no local list, so the same list is not shuffled a second time
			// right after the local call.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist != null) ? !servicePlaylist.isSameAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString("PLAYLIST_MODE", mode.name());
			    // commit() writes the preference synchronously, so getSavedShuffleMode sees the
			    // new value as soon as this returns.
			    editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the active tint,
	 * while OFF and unknown modes get the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		 ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		 if (imageView != null) {
			 switch (mode) {
			 	case OFF:
			 		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			 		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			 		break;
			 	case ONE_TRACK:
			 		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			 		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			 		break;
			 	case ALL_TRACKS:
			 		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			 		imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			 		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			 		break;
				default:
			 		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			 		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			 		break;
			 }
		 }
	}
	
	/**
	 * Unlike shuffle, repeat is pushed through the service's setter rather than set on its
	 * playlist object; the local list, the icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString("REPEAT_MODE", mode.name());
			    editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, so callers switch on `which`; dismissing with back or
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String prompt,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(prompt);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(cancelListener);
		alert.create().show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and the list is this screen's;
		// in every other case the play button shows.
		boolean isPlayControlDisplayed = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayControlDisplayed) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayControlDisplayed) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Requires a bound cache service and a non-empty name, then checks the path the service maps
	 * the name to on disk. It is called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	// Brings the service's playlist in line with a newly loaded one, keeping the current track
	private void syncServicePlaylist(Playlist loaded) {
		// When the service has no list, the loaded one is handed over directly; otherwise the
		// current track position is carried over first.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.isDebugEnabled();
				// When the service already holds the activity's list, the index matching is
				// skipped and only the player state is copied.
				if (!current.isSameAs(playlist)) {
					if (!current.matches(loaded)) {
						// The service is playing some other list, so it is left untouched.
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is kept when the loaded list has the same item at that
					// position. Otherwise the item is searched for, first as an object and then by
					// URI; for example, if the playing item moved from 3 to 5 in the reloaded
					// list, indexOf gives 5.
					if (index == -1 || !AudioItem.isSame(loaded.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the loaded list's
					// own current index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Copies the playing, paused or stopped state onto the new list so its rows show
				// the right indicator.
				loaded.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Reuses a single Toast instance, updating its text before each show; empty or null messages
	 * are ignored.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() <= 0)
			return;
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	private Toast toast = null;
	private int toolbarColor;
	
	private void applyThemeColor(int toolbarThemeColor) {
		// This value is the one onCreate passes, and it means "read the color from the toolbar
		// theme"; any other value, such as the title color from onToolbarSwatchReady, is used
		// directly as the active color.
		if (toolbarThemeColor == 0xFFFFFFFF) {
	        int colorPrimaryResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
	        if (colorPrimaryResId != 0) {
	            activeColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, colorPrimaryResId));
	        }
		} else {
			activeColor = toolbarThemeColor;
		}
		inactiveColor = activeColor;
        int colorPrimaryResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (colorPrimaryResId != 0) {
        	// The inactive color is a contrast of the active color within the toolbar theme; when
        	// no toolbar theme is set, it stays equal to the active color.
        	inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, colorPrimaryResId), activeColor);
        }
        
        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
	        TextView textView = (TextView) findViewById(R.id.track_title);
	        if (textView != null) {
	        	textView.setTextColor(activeColor);
	        }
        }
        {
	        TextView textView = (TextView) findViewById(R.id.time_current);
	        if (textView != null) {
	        	textView.setTextColor(activeColor);
	        }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
        	// The shuffle and repeat indicators get the inactive tint here; their mode-based tint
        	// is applied again by updateShuffleIcon and updateRepeatIcon on the next service
        	// connection or playlist broadcast.
        	ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        	if (imageView != null) {
	   			 imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	   		 }
        }
		{
			ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
			if (imageView != null) {
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
        {
	        TextView textView = (TextView) findViewById(R.id.time_total);
	        if (textView != null) {
	        	textView.setTextColor(activeColor);
	        }
        }
        
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the track is not a live stream, and that a ringtone is only set on a device
	 * with telephony. The work is then handed to SetRingtoneService with the item, the playlist
	 * folder and the sound type.
	 */
	private void setSelectedAsSound(final int trackIndex, final int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API level 23 this always returns true; from then on it asks Settings.System.canWrite,
	 * which the user grants on a separate system screen.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * True only for a non-null value that differs from lastHtml; null always gives false.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			if (html.equals(lastHtml))
				return false;
			return true;
		}
		return false;
	}
	
	private boolean isPlayingPlaylist() {
		// The central test for whether the service is playing this screen's list; it is false
		// while unbound or before a playlist exists.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Moves the local current index first, then looks the item up through the adapter, so the
	 * adapter must already be set. The service receives this list and a play intent carrying the
	 * index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// If the service is not bound yet, it is bound with the same play intent, and the UI
			// refresh waits for onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
				
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Also records statusText, which is saved across recreation and compared against no_track to
	 * decide whether a title may be overwritten.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Starts a fresh expansion of the playlist from the resource arrays. An empty list carrying
	 * the key, the saved modes and the owner is published through the manager's static holder, and
	 * the manager fills it in from the array resource ids and saves it when done. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio476129_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio476129/playlist_906522_714185_476129";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.owner = getClass().getName();
		
		Audio476129_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476129_track_files);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476129_track_titles);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476129_track_descriptions);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476129_track_types);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476129_playlist.json");
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	private void refreshList() {
		if (playlistView == null)
			return;
		
		// The adapter is created once; later calls only swap in the new playlist object.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476129);
			playlistView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
        SharedPreferences viewPrefs = getPreferences(MODE_PRIVATE);
        if (viewPrefs != null) {
        	// Restores the scroll position that savePlaylistState stored, defaulting to the first
        	// row.
        	int listIndex = viewPrefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
		
		// Uses the same auto-play rule as onServiceConnected. While the service is not yet bound,
		// both flags are left untouched so that the connection callback can act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startPlayback) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Neither auto-play request is pending, so there is nothing to clear.
				return;
			}
			startPlayback = false;
		}
	}
	
	private SharedPreferences getPlayerPrefs() {
		// A named preferences file, separate from the activity's getPreferences file, which holds
		// the scroll position and the playlist state.
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		// The fallback chain below runs only when no preferences object is returned, because
		// otherwise the default OFF is used.
		Playlist.RepeatMode repeatMode = (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		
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
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		
		// Same scheme as the repeat mode: the PLAYLIST_MODE key defaults to SEQUENTIAL, and an
		// unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = (prefs != null) ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		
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
	
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, returned when no row is fully visible (for example with an empty list), is
		// stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		
		SharedPreferences viewPrefs = this.getPreferences(MODE_PRIVATE);
		if (viewPrefs != null) {
			SharedPreferences.Editor viewState = viewPrefs.edit();
			if (viewState != null) {
				viewState.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The player state and current index are saved only when a playlist exists.
					viewState.putString("playerState", playlist.playerState.name());
					viewState.putInt("currentTrack", playlist.getCurrentIndex());
				}
				viewState.commit();
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new list and keep
	 * the service in step with it. NOT_LOADED falls back to expanding from resources. An ERROR
	 * status stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it tells whether the service held
				// nothing or the previous version of this list. If so, the service is handed the
				// new object below.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio476129_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list's stored modes are overridden by the user's saved
					// preferences.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Writes the list back so the saved copy carries the modes just applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio476129_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
				
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					// The EXPANDED branch does not save, because the expand intent already asked
					// the manager to save after expanding.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	/**
	 * The playlist is passed to the manager through its static holder rather than the intent, so
	 * the holder must be set before the service handles SAVE.
	 */
	private void savePlaylist() {
	    Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.action.SAVE", null,
	    		this, Audio476129_PlaylistManager.class);
	    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476129_playlist.json");
	    Audio476129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// All broadcasts are ignored unless the service is playing this screen's list, so
			// another screen's playback does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action)) {
				// Each state change restarts the cache sync so that the rows' cache and playback
				// states follow the player.
				startCacheSync();
				String stateString = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown, so the service must
				// always send a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
				
				switch(playerState) {
					// Preparing shows the pause button already and resets the position display to
					// zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks the title unless it is showing the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				
				// Redraws every row so the now-playing indicator moves with the state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service has stopped and a real title is
				// still showing, the text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	private void startRefreshAnimation() {
		// Without a menu item yet, only the request is recorded, and onCreateOptionsMenu starts
		// the animation once the item exists.
		progressActive = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}
	
	private void refreshPlaybackUi() {
		// Looked up each time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled mode applies only when the service plays this list; otherwise every control
			// is reset to the no-track state.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so progress values are playback
					// positions in the same units.
					seekBar.setMax(audioService.getDuration());
		
					// The title is overwritten only when nothing real is shown, so an error or
					// stream text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					
					int position = audioService.getPosition();
					String positionString = null;
					if (position!= -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTime(positionString);
					
					int duration = audioService.getDuration();
					String durationString = null;
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					} else {
						durationString = "0:00";
					}
					setTotalTime(durationString);
					
					// Starts the one-second polling loop in progressUpdater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
					
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar view, final int progress, final boolean fromUser) {
						// Only drags by the user seek, and only on this screen's list;
						// programmatic setProgress calls come through here with fromUser false and
						// are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {}
						
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {}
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
				
				// Clear now playing indication
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync() {
		// cancel(true) also interrupts the running task; the loop checks isCancelled on each
		// track, and onPostExecute skips cancelled tasks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist, the services and the cache check through this reference, on
		// its background thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
    /**
     * Reconciles the cache service's records with the playlist off the main thread. Kept entries
     * lose the kept flag when keep-cached is off or the file is gone. Downloaded entries become
     * kept when the file exists and keep-cached is on, and are reset to NONE otherwise. With a
     * bound player, queued entries are sent for download and the current track's record mirrors
     * the player; any change sets the dirty flag that onPostExecute uses.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio476129 activity;
		
		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean dirty = false;
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is on a different list, the empty item stands in as the
					// current item, so no row counts as the current track.
					AudioItem currentItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					
					int totalTracks = playlist.size();
					for (int trackIndex = 0; trackIndex < totalTracks && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String streamLocation = audioItem.uri;
							boolean sameTrack = audioItem.isSameTrack(currentItem);
							
							if (activity.cacheService.isTracked(streamLocation)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(streamLocation);
								if (cacheItem.kept) {
									boolean isCached = keepCached && activity.isCachedFileAvailable(cacheItem.path);
									if (!isCached) {
										activity.cacheService.setKept(streamLocation, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = keepCached && activity.isCachedFileAvailable(cacheItem.path);
									if (isCached) {
										activity.cacheService.setKept(streamLocation, true);
									} else {
										activity.cacheService.setStatus(streamLocation, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks are enqueued when they are
								// downloadable and not live. Stale PLAYING or STREAMING records on
								// any other track are marked STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !sameTrack)) {
									activity.cacheService.setStatus(streamLocation, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							
							// The current track's record gets STREAMING or PLAYING while playing
							// and PAUSED while paused. A player that is neither leaves the record
							// as it is.
							if (samePlaylist && sameTrack) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(streamLocation, state);
								dirty = true;
							}
						}
					}
				} else {
					// Without the player, only the kept and downloaded reconciliation runs.
					int totalTracks = playlist.size();
					for (int trackIndex = 0; trackIndex < totalTracks && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String streamLocation = audioItem.uri;
							if (activity.cacheService.isTracked(streamLocation)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(streamLocation);
								if (cacheItem.kept) {
									boolean isCached = keepCached && activity.isCachedFileAvailable(cacheItem.path);
									if (!isCached) {
										activity.cacheService.setKept(streamLocation, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = keepCached && activity.isCachedFileAvailable(cacheItem.path);
									if (isCached) {
										activity.cacheService.setKept(streamLocation, true);
									} else {
										activity.cacheService.setStatus(streamLocation, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
							
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			
			// The dirty flag is boxed because the raw AsyncTask type returns Object.
			return new Boolean(dirty);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			
			// Runs on the main thread, and redraws the list only for a task that was not cancelled
			// and changed at least one record.
			if (!isCancelled() && dirty && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	private View trackInfoView;
	
	private static boolean ready = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476129_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the pending item lets onCreate see that a fetch was in progress and reload the
		// playlist with a max age of 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
    	outState.putString("LastBad7Html", lastHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog view only while the dialog is showing;
    	// otherwise the last stored value is saved.
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
            	View scrollView = trackInfoView.findViewById(R.id.scrollview);
            	if (scrollView != null) {
            		trackInfoScrollY = scrollView.getScrollY();
                	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            	}
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	// Saved so that a spinner requested before the menu existed is started again after
    	// recreation.
    	outState.putBoolean("StartProgressWhenActionReady", progressActive);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
	}
	
	/**
	 * Ids for the activity-managed dialogs used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * These fields are filled by the fetch callbacks and read in onPrepareDialog, which lets the
	 * dialog be rebuilt from saved state after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
			    builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}

				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				return dialog;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog call builds a fresh one.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
		        );
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For the info dialog, each section's heading, divider line and text are shown only when the
	 * text is non-empty. For the progress dialog, this is where the fetch actually starts, so
	 * every showDialog call for it begins a new request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String displayName = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(displayName);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else  {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else  {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the ScrollView has no laid-out content
							// until after this returns.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else  {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live items fetch station info over HTTP only when isNewHtml is true for the URI.
				// Otherwise the plain info dialog is shown with the empty station object.
				if (audioItem.source.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						
		    			HtmlFetchTask.ResponseCallback refreshCallback =
		    					new HtmlFetchTask.ResponseCallback() {
		    				@Override
		    				public void onResponseReady(ShoutcastInfo info) {
		    					showTrackInfo(audioItem, info);
		    				}
		    				@Override public void onResponseError(int errorCode) { showTrackInfo(audioItem, ShoutcastInfo.empty()); }
		    		    };
		    			
		    			// Tasks can only run once so make a new one
		        		HtmlFetchTask htmlTask = new HtmlFetchTask(refreshCallback);
		        		trackInfoTask = htmlTask;
		            	htmlTask.execute(audioItem.uri);
		            	
		                return;
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						return;
					}
				}

		    	MediaMetadataTaskCallback refreshCallback =
		    			new MediaMetadataTaskCallback() {
		    		@Override
		    		public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
		    			trackInfoTask = null;
		    			pendingTrackInfoItem = null;
		    			if (handler != null) {
		    				handler.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						removeDialog(DIALOG_GETTING_TRACK_INFO);
		    						trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
		    						trackInfoShoutcast = "";
		    						trackInfoArtist = artist;
		    						trackInfoAlbum = album;
		    						trackInfoYear = year;
		    						trackInfoDescription = (description != null && description.length() > 0) ? description : audioItem.description;
		    						trackInfoScrollY = 0;
		    						showingTrackInfo = true;
		    						showDialog(DIALOG_TRACK_INFO);
		    					}
		    				});
		    			}
		    		}
		    		@Override public void onIOException(IOException e) { showTrackInfo(audioItem, ShoutcastInfo.empty()); }
		    	};
	    	
		    	// Set before starting the task so that a save during the fetch records it.
		    	pendingTrackInfoItem = audioItem;
		    	
		    	if (audioItem.isLocal()) {
				    AssetMetadataTask metadataTask = new AssetMetadataTask(refreshCallback);
			    	trackInfoTask = metadataTask;
			    	
			    	try {
			    		String filename = audioItem.uri;
			    		String folder = playlist != null ? playlist.folder : null;
		    			// Local items live in the app's assets, under the playlist folder when one
		    			// is set; for example, folder "sounds" and uri "a.mp3" open
		    			// "sounds/a.mp3".
		    			if (folder != null && !"".equals(folder)) {
		    				filename = folder + "/" + filename;
		    			}
		    			AssetFileDescriptor afd = getAssets().openFd(filename);
						metadataTask.execute(afd);
						
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(
									new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
									}
					        );
						}
						return;
					}
		    	} else {
		    		RemoteMetadataTask remoteTask = new RemoteMetadataTask(refreshCallback);
			    	trackInfoTask = remoteTask;
				    remoteTask.execute(audioItem.uri);
		    	}

			} else {
				// With no pending item, for example after a cancel, the progress dialog is simply
				// removed.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
			        );
				}
	    	}
    	}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is pinned to the toolbar with its own icon, or removed entirely when
		// sharing from the toolbar is off.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this menu existed.
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
	        refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
				
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item;
				// The submenu check marks are driven by the saved preferences, not by the playlist
				// objects.
				item = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(subMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 are the storage-permission requests from setSoundWithPermission. The track
		// comes from pendingTrackIndex, because the callback carries only the code.
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = -1;
					switch(requestCode) {
						case 1:
							ringtoneType = RingtoneManager.TYPE_RINGTONE;
							break;
						case 2:
							ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
							break;
						case 3:
							ringtoneType = RingtoneManager.TYPE_ALARM;
							break;
						default:
							break;
					}
					setSelectedAsSound(pendingTrackIndex, ringtoneType);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Cleared on every outcome, including denial and codes that belong to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Chosen apart from the permission codes 1 to 3 so onActivityResult can tell the settings
	 * screen's result apart.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Stores the pending pair, explains the need, and on OK opens the system screen that lets this
	 * package change system settings. onActivityResult then checks again and continues the flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
						    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
	            Context.TELEPHONY_SERVICE);
		
		// No telephony services (Wifi only devices)
    	return telephonyManager == null ||
    			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores the track position as the item id and the action as the
		// group id.
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			
			switch(groupId) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// Setting a sound needs both the system-settings write permission and the
						// storage permission, requested in that order.
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
						return true;
					}
					break;
				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
						return true;
					}
					break;
				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
						return true;
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String shareString = describeItem(audioItem);
								// Sharing falls back to the app's label when the built text is
								// empty.
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppResources.getLabel(this, titleResId));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(Audio476129.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio476129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6: // Track details
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							// Setting the pending item before showDialog matters, because
							// onPrepareDialog reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				// Play
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Caching submenu items
				case 11: // Enqueue
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Downloads the track and has the cache service start playback when it
							// is ready. The play intent carries the track index, the playlist id,
							// the manager prefix and the title, plus a pending intent that reloads
							// the playlist first.
							int enqueueId = IdGenerator.next();
							
							Playlist refPlaylist = playlist;
							String title = audioItem.title;
							
			    			Intent actionIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null,
									Audio476129.this, AudioService.class);
			    			actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex);
			    			actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			    			if (refPlaylist != null) {
			    				actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", refPlaylist.id);
			    			}
			    			actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX",
			    					Audio476129_PlaylistManager.getPrefix());

			    			if (title != null && !title.isEmpty()) {
			    				actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
			    			}

			    			Intent loadIntent =
			    					Audio476129_PlaylistManager.createLoadIntent(Audio476129.this,
			    							"Audio476129_playlist.json");
			    			// Each pending intent gets its own request code from IdGenerator, so
			    			// repeated enqueues do not share one PendingIntent.
			    			actionIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT",
			    					PendingIntent.getService(Audio476129.this, IdGenerator.next(),
			    							loadIntent, 0));

			    			PendingIntent autoPlayIntent =
			    					PendingIntent.getService(Audio476129.this, enqueueId, actionIntent, 0);
			    			if (autoPlayIntent == null) {
			    				Toast.makeText(Audio476129.this, R.string.error_unable_to_start_audio_service,
			    						Toast.LENGTH_LONG).show();
			    				return true;
			    			}
			    			// When the cache service is bound it is called directly; otherwise the
			    			// same request goes to it as a DOWNLOAD intent.
			    			if (cacheService != null) {
			    				cacheService.download(audioItem.uri, false, true, autoPlayIntent);
			    			} else {
			    				Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
			    				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
			    				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
			    				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
			    			}

			    			getEventName();
			    			getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: // Download
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case 18: // Restart from the beginning
				{
					if (audioService != null && playlist != null) {
						boolean refreshedForDetail = false;
						// When the track is the one playing in this list, the player seeks to 0.
						// In either case the cache service's stored progress for the URI is reset,
						// and the list is redrawn.
						if (playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == trackIndex) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							refreshedForDetail = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							refreshedForDetail = true;
						}
						
						if (refreshedForDetail) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: // Delete
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				// Control submenu items
				case 16: // Pause
					// Pause and Stop act only on the track that is current in this list while the
					// service plays it.
					if (audioService != null &&
							(playlist != null && playlist.matches(audioService.getPlaylist())) &&
							playlist.getCurrentIndex() == trackIndex) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						
						return true;
					}
					break;
				case 17: // Stop
					if (audioService != null &&
							(playlist != null && playlist.matches(audioService.getPlaylist())) &&
							playlist.getCurrentIndex() == trackIndex) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						
						return true;
					}
					break;
				case 13: // De-queue
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Requires a bound cache service; there is no intent fallback for this
							// action.
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Handled groups whose conditions failed still report the item as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
	        case REQUEST_CODE_WRITE_SETTINGS:
	        {
				// Checked again because the user may leave the settings screen without granting
				// the permission. If granted, the flow continues to the storage permission step.
				boolean wroteSettings = canWriteSettings();
			    if (wroteSettings) {
			    	if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				    	setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			    	}
			    } else {
			    	pendingRequestCode = -1;
			    	pendingTrackIndex = -1;
			    }
	        }
        }
        // The base class is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				// Repeat choices are applied only once a playlist exists.
				if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				// The shuffle choices are applied but still passed on to the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    handled = false;
				break;
		    case R.id.refresh:
		    	// The scroll position is saved before the list is rebuilt, so refreshList can
		    	// restore it.
		    	savePlaylistState();
		    	expandPlaylist();
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	handled = true;
		    	break;
		    case R.id.share:
		    {
				String shareString = "";
				
				// The service's now-playing title is preferred, with the URI appended for remote
				// items. Without a service track, the local current item is described, and finally
				// the app label is used.
				if (audioService != null &&
						audioService.hasTrack()) {
					
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = describeItem(playlist.getCurrentItem());
				}
				
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppResources.getLabel(this, titleResId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
		        handled = true;
		    	break;
		    }
		    case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
		    	break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		
		if (handled) {
			return true;
		}
		return (super.onOptionsItemSelected(item)) ? true : false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
        // Saved on every pause so refreshList can restore the scroll position when the list is
        // rebuilt.
        savePlaylistState();
        
        retainingInstance = false;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any running metadata or station fetch so its callback does not touch a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are rechecked. If the manager's status is EXPANDED the list is
		// expanded again; if it is SAVED the list is reloaded when the saved copy is older than a
		// day.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio476129_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onStop() {
		super.onStop();
		
		// Expandable lists are saved on stop unless the manager is already saving.
		if (playlistExpandable && ! Audio476129_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The services are unbound and the receivers removed here, the reverse of onStart, so no
		// callbacks reach a stopped activity.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
        	
		// Binding with the START action only connects to the service; playback is started by the
		// separate play intents.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
	    	Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if onStop removed it, so repeated starts do not
		// register twice.
		if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
		}
		
		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
		}
		
		if (playlistReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}

		// Until the service connects, this shows the no-track state; onServiceConnected refreshes
		// the controls again.
		refreshPlaybackUi();
	}

	private void stopBlinking() {
		// Stopping the timer also forces the label visible, so a stop in the middle of a blink
		// does not leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean retainingInstance;
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch was found, so the control bar keeps its background, but the title
		// color is still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476129_activity_title);

		// The control bar is inflated from a stub. setInflatedId(View.NO_ID) leaves the inflated
		// bar with the id from its own layout, which is then used to find it.
		ViewStub controllerStub = (ViewStub) findViewById(R.id.music_controls);
		if (controllerStub != null) {
			controllerStub.setLayoutResource(R.layout.music_controls);
			controllerStub.setInflatedId(View.NO_ID);

			View inflated = controllerStub.inflate();
			if (inflated == null) {
				controllerStub.setVisibility(View.GONE);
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
		ImageButton iButton;
		iButton = (ImageButton) findViewById(R.id.prev);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.next);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton != null) {
			iButton.setOnClickListener(this);
		}
        iButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iButton != null) {
        	iButton.setOnClickListener(this);
        }
        
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
		
		if (titleResId == -1) {
			titleResId = AppResources.resolveDefault(this);
		}
		      
    	boolean showingTrackInfo_ = false;
    	// Restores the track-info fields and the flags saved in onSaveInstanceState. A pending
    	// fetch counts as a showing dialog, so the playlist is reloaded with a max age of 0.
    	if (savedInstanceState != null) {
        	showingTrackInfo_ = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = showingTrackInfo_;
        	
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null) {
        		showingTrackInfo_ = true;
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
        	
        	progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        
        boolean fromNotification = false;
    	Intent intent = getIntent();
    	if (intent != null) {
    		// Auto-play extras are honoured only on a fresh launch, so a rotation does not start
    		// the track again.
    		autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
    		fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
    	startPlayback = savedInstanceState == null && !fromNotification;
		
		// While the manager is not busy loading, the resources decide the source: an expandable
		// list is loaded through the manager, any other list is built here from the arrays and
		// shown at once.
		if (! Audio476129_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476129_track_types,
					R.array.Audio476129_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo_ ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio476129/playlist_906522_714185_476129";
				expander = expander.withResources(this,
						R.array.Audio476129_track_files,
	            		R.array.Audio476129_track_titles,
	            		R.array.Audio476129_track_descriptions,
						R.array.Audio476129_track_types);
				expander.mode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.owner = getClass().getName();
			    playlist = expander.build();
			    
	    		refreshList();
			}
		} else {
			// A load is already running, so only the flags are recomputed on a fresh start, and
			// the spinner is shown if an expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.fromResources(this, R.array.Audio476129_track_types,
						R.array.Audio476129_track_files);
	    		needRefresh = playlistExpandable;
	    	}
			if (Audio476129_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing this value makes applyThemeColor take the active color from the toolbar theme.
		applyThemeColor(0xFFFFFFFF);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		
        playTrackAt(index);
        
        getEventName();
        getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids here match the cases in onContextItemSelected, and the item id carries the
        // position. The details entry appears only for an existing item, and the ringtone entry
        // only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// Ringtones are only offered on devices with telephony
			if (ringtoneEnabled && hasPhoneService()) {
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
	
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onClick(View v) {
        if (v != null) {
	        int viewId = v.getId();
	        switch (viewId) {
                case R.id.play: {
                	if (audioService != null) {
                		// Play always hands this list to the service and plays its current index,
                		// or 0 without a list.
                		audioService.setPlaylist(playlist);
		    			audioService.startPosition = 0;
                		
		    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
		    					(playlist != null) ? playlist.getCurrentIndex() : 0);
		    			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
						startService(intent);
					
						getEventName();
						getActivityTitleForAnalytics();
                	}
                    break;
                }
                case R.id.pause: {
                	if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
                	}
                    break;
                }
                case R.id.stop: {
                	if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
                	}
                    break;
                }
                case R.id.prev: {
                	// When the service plays this list, previous and next go through it; otherwise
                	// only the local current index moves and the list is redrawn.
                	if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(intent);
                	} else {
                		if (playlist != null) {
    						playlist.previous();
    						RecyclerView.Adapter adapter = playlistView.getAdapter();
    						if (adapter != null) {
    							adapter.notifyDataSetChanged();
    						}
    					} else {
    						Toast.makeText(this, R.string.error_no_playlist,
    								Toast.LENGTH_LONG).show();
    					}
                	}
                    break;
                }
                case R.id.next: {
                	if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
                	} else {
                		if (playlist != null) {
    						playlist.advance(Playlist.AdvanceReason.MANUAL);
    						RecyclerView.Adapter adapter = playlistView.getAdapter();
    						if (adapter != null) {
    							adapter.notifyDataSetChanged();
    						}
    					} else {
    						Toast.makeText(this, R.string.error_no_playlist,
    								Toast.LENGTH_LONG).show();
    					}
                	}
                	break;
                }
   			 	case R.id.indicator_shuffle:
   			 		// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
   			 		// playlist's own field.
   			 		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
   			 		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
   			 			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
   			 					getString(R.string.audio_shuffle_is_on));
   			 		} else {
   			 			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
   			 					getString(R.string.audio_shuffle_is_off));
   			 		}
   			 		break;
   			 	case R.id.indicator_repeat:
   			 		// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   			 		Playlist.RepeatMode mode = getSavedRepeatMode();
   			 		switch (mode) {
   			 			case OFF:
   			 				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
   			 						getString(R.string.repeating_current_song));
   			 				break;
   			 			case ONE_TRACK:
   			 				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
   			 						getString(R.string.repeating_all_songs));
   			 				break;
   			 			case ALL_TRACKS:
   			 				setRepeatMode(Playlist.RepeatMode.OFF,
   			 						getString(R.string.repeat_is_off));
   			 				break;
   			 			default:
   			 				break;
   			 		}
   			 		break;
   			    default:
   			    	break;
	         }
        }
    }

}
