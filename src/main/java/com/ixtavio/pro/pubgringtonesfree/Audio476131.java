/*
 * An Android activity that lists a playlist of audio tracks, drives a bound AudioService for
 * playback, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * download it or view its metadata. onStart binds the playback and cache services and registers
 * three local broadcast receivers, and onStop undoes all of that. The playlist is either built
 * directly from resource arrays or loaded or expanded by Audio476131_PlaylistManager, which
 * answers through PlaylistManagerReceiver. Broadcasts from the service are mirrored onto the seek
 * bar, time labels, play/pause buttons and title, while PlaylistSyncTask matches per-track cache
 * flags against the files on disk in the background. Setting a sound asks for write-settings
 * permission and then storage permission, and the request is carried between those steps in
 * pendingRequestCode and pendingAction.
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
 * Single screen for one playlist; it is its own click listener for the transport buttons and its
 * own item-click and context-menu listener for PlaylistAdapter rows.
 */
public class Audio476131
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes 1 to 3 double as permission request codes and as the values switched on when
	 * the permission result comes back, so each one must map to exactly one RingtoneManager type.
	 */
	private static final int SET_AS_RINGTONE_REQUEST = 1;
	
	private static final int SET_AS_NOTIFICATION_SOUND_REQUEST = 2;
	
	private static final int SET_AS_ALARM_SOUND_REQUEST = 3;
	
	/**
	 * Activity-result code for the system write-settings screen; it is kept apart from 1 to 3 so
	 * onActivityResult can tell it from the permission codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
			
	private static boolean ready = true;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * One of the SET_AS_* codes while a sound request waits for the user to grant permission,
	 * otherwise -1; every path that finishes or abandons a request resets it together with
	 * pendingAction.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist index of the item the waiting sound request applies to, or -1;
	 * onRequestPermissionsResult reads it back as the item to set.
	 */
	private int pendingAction = -1;
			
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();

	/**
	 * Records the request first so the dialog callbacks, onActivityResult and
	 * onRequestPermissionsResult can resume it. If storage permission is missing, it asks for it
	 * (after a rationale dialog when the system says one is due), and the result then arrives in
	 * onRequestPermissionsResult. If permission is already held, it sets the sound at once and
	 * clears the pending pair.
	 */
	private void requestStoragePermission(int userChoice, int listIndex)
	{
		pendingRequestCode = userChoice;
		pendingAction = listIndex;
		if (ContextCompat.checkSelfPermission(
		    this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// The same listener handles both buttons; only BUTTON_POSITIVE goes on to the
				// system prompt, and anything else abandons the request.
				showConfirmDialog(this.getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode as the request code, which
								// equals userChoice at this point, so the result handler can pick
								// the sound type from it.
								ActivityCompat.requestPermissions(Audio476131.this, 
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingAction = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingAction = -1;
						}
					});
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly; the pending pair
				// stays set until onRequestPermissionsResult clears it.
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					userChoice);
			}
		}
		else
		{
			// An unknown code sets nothing but still falls through to clear the pending pair.
			switch (userChoice)
			{
			case SET_AS_RINGTONE_REQUEST:
				this.setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_AS_NOTIFICATION_SOUND_REQUEST:
				this.setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_AS_ALARM_SOUND_REQUEST:
				this.setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingAction = -1;
		}
	}
	
	/**
	 * Root of the track-info dialog (dialog 2), inflated in onCreateDialog and filled in
	 * onPrepareDialog; it stays null until that dialog is first created.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the track-info text, saved in onSaveInstanceState and reapplied by a
	 * posted scroll in onPrepareDialog so a rotated dialog reopens at the same place; it is reset
	 * to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * The trackInfo* strings are what dialog 2 shows; onPrepareDialog hides a row's heading,
	 * divider and text whenever its string is null or empty.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched while the progress dialog (dialog 3) is up. It is saved as
	 * a parcelable so a recreated activity can restart the fetch, and is cleared when the result
	 * is shown or the fetch is canceled.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running metadata task, kept so a cancel of the progress dialog or onDestroy can stop it.
	 */
	TrackInfoTask pendingTask;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppResources.resolveDefault before it
	 * is used for share labels.
	 */
	int accentColor = -1;
	
	/**
	 * Last toolbar background colour from the palette swatch, also painted behind the music
	 * controls.
	 */
	private int toolbarColor;
    
    /**
     * Turns playback broadcasts into UI changes, but only while the service is playing this
     * activity's playlist; broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action))
				{
					// Every state change restarts the cache sync, so the per-row cache state
					// (playing, streaming, paused, stopped) follows the player.
					startCacheSync();
					String stateName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
					// The player type extra is read but its value is not used.
					intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
					
					// valueOf throws on a null or unknown name, so the service must always send a
					// valid PlayerState name with this action.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state)
					{
					// Preparing shows the pause button at once and resets the seek bar and time to
					// the start of the new track.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused blinks the current-time label; stopTitleBlink in the other states
					// ends the blink and leaves the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					// seekBar is cleared in onStop, so it is looked up again here before it is
					// reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked on stop, except when it already shows the no-track
						// text.
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Redraws the list so the highlighted row and state icons follow the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as seekBar's max (the service
						// duration), so it can be passed straight to setProgress and
						// TimeFormatter.
						int seekPosition = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION",	0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
					// Empty text falls back to the no-track string. Non-empty text is blanked
					// while the service is stopped and the title is not already the no-track text,
					// which matches the blanking done for Stopped above.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && 
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null && 
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action))
				{
					// A playback error replaces the title text; a missing message leaves the title
					// unchanged.
					String errorMessage = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
    	
    }
    
    /**
     * Registered in onStart for the two SetRingtoneService actions; both branches are empty, so
     * neither broadcast changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }
    
    /**
     * Receives replies from Audio476131_PlaylistManager after a load, expand or save request and
     * adopts the playlist it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Works out to: the service exists and either has no playlist or holds one that
				// matches this playlist's id. Example: service bound and holding a matching list
				// gives true; service bound and holding a different list gives false, so another
				// list's playback is left alone.
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over its result through a static; the repeat and shuffle modes
				// stored in preferences override whatever the loaded list carries.
				Playlist cachedPlaylist = Audio476131_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null)
				{
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs before the adapter refresh so the carried-over
					// current index is what the list shows.
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a cache load is written back here; an expansion is saved by the manager
					// itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (restartService)
					{
						// audioService cannot be null here because restartService is only true
						// when it exists.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}

				}
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The cached playlist was missing or older than the requested maximum age, so it
				// is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, without the save; the refresh spinner stops
				// whether or not a playlist came back.
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cachedPlaylist = Audio476131_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null)
				{
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}					
				stopRefreshAnimation();
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as a PlaylistStatus name; valueOf throws on an unknown name.
				// Only an expansion error changes the UI, by stopping the spinner.
				String statusText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}						
			}
		}
		
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }
	
	/**
	 * Builds the share line for one item. With a title it appends any of artist, album and year in
	 * parentheses, comma-separated, and adds the URI for remote items. Example: title "Song",
	 * artist "A", no album, year "1999", local item gives "Song (A, 1999)". Without a title it
	 * uses the URI alone. The result is always wrapped in the listening_to format string, also
	 * when it is empty.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result = title + " (";
					if (hasArtist)
					{
						result += itemArtist;
						if (hasAlbum)
						{
							result += ", " + itemAlbum;
						}
						if (hasYear)
						{
							result += ", " + itemYear;
						}
					}
					else if (hasAlbum)
					{
						result += itemAlbum;
						if (hasYear)
						{
							result += ", " + itemYear;
						}
					}
					else if (hasYear)
					{
						result += itemYear;
					}
					result += ")";
				}
				else
				{
					result = title;
				}
				// For remote items the link is appended after a space so the shared text points at
				// the stream.
				if (item.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, result);
	}
	
	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync()
	{
		// Only the task in cacheTask is kept; cancel(true) makes the older one stop at its next
		// isCancelled check, and its onPostExecute is skipped.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	/**
	 * Raw AsyncTask that walks the playlist on a background thread, corrects each tracked item's
	 * cache flags and state, and returns a Boolean telling onPostExecute whether the list must be
	 * redrawn.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		
		/**
		 * Set by startCacheSync before execute; the task reads and writes the activity's playlist
		 * and services through it.
		 */
		Audio476131 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The playlist and service are read once, so a reassignment on the main thread during
			// the loop does not swap them halfway.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean needRefresh = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// With keepCached off, cacheFileExists is false for every item, so all kept flags
				// are dropped and every DOWNLOADED item goes back to NONE.
				boolean keepCached = CacheSettings.isKeepCached();
				boolean enqueueEnabled = CacheSettings.isAutoDownload();
				if (audioService != null)
				{
					// When the service holds another playlist, playingItem is AudioItem.empty()
					// rather than the service's item, so no row of this list is treated as the
					// current track because of another list.
					boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
					AudioItem playingItem = playlistsAreSame ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					// isCancelled is checked before each item so a newer sync started by
					// startCacheSync ends this loop early.
					for (int i = 0; i < numTracks && !this.isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;
							boolean isCurrentTrack = item.isSameTrack(playingItem);
							
							if (activity.audioCacheService.isTracked(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								// drop cache flags and states that no longer match the files on disk
								if (cacheItem.kept)
								{
									// A cache file counts only if keeping is enabled, a path is
									// recorded and the file exists under the cache service's path.
									boolean cacheFileExists = keepCached && 
											activity.audioCacheService != null &&
											cacheItem.path != null && 
											cacheItem.path.length() > 0 && 
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (!cacheFileExists)
									{
										activity.audioCacheService.setKept(fileName, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED item that is not kept becomes kept when its
									// file is still on disk, and is reset to NONE when it is not;
									// the list is redrawn in both cases.
									boolean cacheFileExists = keepCached && 
											activity.audioCacheService != null &&
											cacheItem.path != null && 
											cacheItem.path.length() > 0 && 
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (cacheFileExists)
									{
										activity.audioCacheService.setKept(fileName, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								
								// resume queued downloads; stop tracks that are no longer the current one
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, queued items are handed to the cache
								// service again, but only if they are downloadable and not live;
								// this alone does not trigger a redraw.
								if (enqueueEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}										
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && 
										(!playlistsAreSame || !isCurrentTrack))
								{
									// A row still marked playing or streaming that is no longer
									// the current track of the service's list is marked STOPPED.
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The current track's state is written from the service: streaming or
							// playing while playing, PAUSED while paused. Any other player state
							// leaves the stored state as it is.
							if (playlistsAreSame && 
								isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								}
								else if (audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}							
						}
					}
				}
				else
				{
					// same, but no service
					int numTracks = playlist.size();
					// Without a bound playback service only the disk checks run; no playing,
					// paused or stopped states are written.
					for (int i = 0; i < numTracks && !this.isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;
							if (activity.audioCacheService.isTracked(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.kept)
								{
									boolean cacheFileExists = keepCached && 
											activity.audioCacheService != null &&
											cacheItem.path != null && 
											cacheItem.path.length() > 0 && 
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (!cacheFileExists)
									{
										activity.audioCacheService.setKept(fileName, false);
										needRefresh = true;
									}								
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = keepCached && 
											activity.audioCacheService != null &&
											cacheItem.path != null && 
											cacheItem.path.length() > 0 && 
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (cacheFileExists)
									{
										activity.audioCacheService.setKept(fileName, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}								
									needRefresh = true;
								}
							}
						}
					}									
				}
			}
			else if (activity.playlist != null)
			{
				// With no cache service bound nothing is synchronised, and the result is false.
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is boxed so it can travel through the untyped AsyncTask result.
			return new Boolean(needRefresh);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean)result;
			// A canceled task never redraws, so only the latest sync can refresh the list.
			if (!this.isCancelled() &&
					needRefresh &&
					activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	// views
	
	private SeekBar seekBar;

	/**
	 * The cached views below are looked up lazily and set back to null (title, seek bar) in onStop
	 * so they are found again after a restart.
	 */
	private TextView trackTitleView;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	// variables
	
	private Toast toast = null;

	private Playlist playlist;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Tint for the transport controls until applyToolbarColors replaces it with a theme or swatch
	 * colour.
	 */
	private int primaryColor = 0xdfffffff;
	
	private int secondaryColor = 0xdfffffff;
	
	/**
	 * True between onServiceConnected and onStop; playTrackAt binds again when it is false.
	 */
	private boolean serviceBound = false;
	
	/**
	 * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
	 * bind while one is outstanding.
	 */
	private boolean bindingInProgress = false;

	/**
	 * The four *Enabled flags decide which context-menu entries are added and whether a chosen
	 * entry is acted on.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareOnToolbar = true;
	
	/**
	 * Mirror of the title text; it is saved across recreation and compared with the no-track
	 * string to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	
	/**
	 * Visibility phase of the blinking current-time label, flipped on each blink tick.
	 */
	private boolean titleVisible = false;
	
	/**
	 * Created on the main thread, so metadata callbacks arriving on worker threads post their
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Result of Playlist.fromResources. When true, the playlist is loaded or expanded by the
	 * playlist manager and saved on stop; when false, it is built synchronously in onCreate.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only for a fresh creation that did not come from the notification; whichever of
	 * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it,
	 * once.
	 */
	private boolean autoPlayOnStart;
	
	private int lastRotation = -1;
	
	/**
	 * The refresh action item, or null when the menu has not been built yet or the item was
	 * removed because the playlist is not expandable.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that a spin was requested before the menu existed; onCreateOptionsMenu starts it
	 * once the item is there.
	 */
	private boolean refreshSpinning;
	
	/**
	 * Whether the refresh action is kept in the options menu; it is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	
	boolean showingTrackInfo;
		
	/**
	 * Set while the activity is being recreated for a configuration change and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * URI of the last live stream whose info fetch failed; hasChangedHtml returns false for it, so
	 * that stream is not fetched again. It is volatile because the failure callback sets it on
	 * another thread.
	 */
	volatile String lastHtml;
	
	private boolean cacheServiceBound;
	
	/**
	 * The one cache sync that may still be running; startCacheSync and onStop cancel it.
	 */
	private PlaylistSyncTask cacheTask;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on fresh creation, otherwise
	 * -1; it takes precedence over autoPlayOnStart and is cleared after one use.
	 */
	private int autoPlayTrackIndex = -1;
	
	private AudioService audioService;

	/**
	 * Runs when the bind from onStart or playTrackAt completes, syncing the UI and the service's
	 * playlist with this activity.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds the service through a reference whose get may yield null, so every
			// use below checks audioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerState();
			if (audioService != null && 
					isPlayingCurrentPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			// Three cases: the service has no tracks, so it gets this playlist without auto-play;
			// the service's list matches by id, so its copy is adopted and both share current
			// index and state; otherwise both lists are left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// same playlist id: adopt the service's copy
					playlist = servicePlaylist;
					// The service's copy replaces the local one here, so the adapter must be
					// pointed at it as well or rows would show a stale index.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play is allowed when the service is idle, or paused on a different
				// playlist. Example: the service is paused on this same list, so canAutoPlay is
				// false and reopening the screen does not restart the track.
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index wins over the start-of-list auto-play; both flags are
				// cleared even when playback is not allowed, so auto-play is tried only once.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);					
					}
					autoPlayOnStart = false;
				}
			}
			// values()[ordinal()] yields the same constant; the indicators are updated from the
			// stored modes after every connect.
			updateShuffleIndicator(Playlist.ShuffleMode.values()[getShuffleMode().ordinal()]);
			updateRepeatIndicator(Playlist.RepeatMode.values()[getRepeatMode().ordinal()]);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
		
	};
	
	/**
	 * Binds the cache service used for download states; the sync can only run after this
	 * connection exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is given its current file name and then merges this screen's own
			// cache file into it before the first sync.
			audioCacheService.setCurrentFileName("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio476131_cache.dat");
			// The sync starts here because PlaylistSyncTask does nothing while audioCacheService
			// is null.
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// audioCacheService is not cleared here, only the flag and cacheHelper.
			cacheHelper = null;
		}
		
	};

	private AudioCacheService audioCacheService;
	
	private CacheHelper cacheHelper;
		
	/**
	 * Blinks the current-time label while playback is paused by toggling its visibility on every
	 * tick; it is started on Paused and stopped by stopTitleBlink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once a second and re-posts itself only while the service is
	 * playing, so the chain ends on pause or stop. A position of -1 is passed to the seek bar
	 * unchanged and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int seekPosition;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					seekPosition = audioService.getPosition();
					// getPosition returns -1 when no position is known.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}; 
	
	/**
	 * Plays the tapped row; negative indices are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
		{
			return;
		}
		playTrackAt(itemIndex);
		// These two calls return values that are discarded here and in the other places they
		// appear.
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the long-press menu. The group id encodes the action and the item id the row
	 * position, which onContextItemSelected reads back. Groups: 6 track info, 1 ringtone (only on
	 * devices with telephony), 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the row has an item; the sound and share
				// entries are added for any valid index.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled &&
					this.hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio476131_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position is
	 * stored apart from it through getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences are read first, with OFF as the default when nothing is stored. valueOf throws
	 * on an unknown name rather than returning null, so the fallback chain below runs only when
	 * prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as
	 * the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId = -1;
		switch (soundType)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return this.getString(resId);
	}

	/**
	 * Back from the system write-settings screen. If writing settings is now allowed and a request
	 * is waiting, it continues to the storage-permission step with the saved code and index;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (this.canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingAction != -1)
				{
					this.requestStoragePermission(pendingRequestCode, pendingAction);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id.
	 */
	@Override
    public void onClick(View view)
    {
    	if (view == null)
    	{
    		return;
    	}
    	int id = view.getId();
    	Intent serviceIntent;
    	if (id == R.id.play) 
    	{
			// Play hands this playlist to the service and starts it at the list's current index,
			// or 0 without a list; nothing happens before the service is bound.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				serviceIntent.putExtra(
					"com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra(
					"com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 
					0);
				this.startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
    	}
    	else if (id == R.id.pause)
    	{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
    	}
    	else if (id == R.id.stop)
    	{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
    	}
    	else if (id == R.id.prev)
    	{
    		// When the service plays this list, prev and next are sent to it. Otherwise only the
    		// local current index moves and the rows are redrawn; no playback starts.
    		if (this.isPlayingCurrentPlaylist())
    		{
	    		serviceIntent = new Intent(audioService.getPreviousAction(),
	        			null, this, audioService.getClass());
	    		this.startService(serviceIntent);
    		}
    		else if (playlist != null)
    		{
    			playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
    				.show();
    		}
    	}
    	else if (id == R.id.next)
    	{
    		if (this.isPlayingCurrentPlaylist())
    		{
	    		serviceIntent = new Intent(audioService.getNextAction(),	null, this, audioService.getClass());
	    		this.startService(serviceIntent);
    		}
    		else if (playlist != null)
    		{
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
    				.show();
    		}
    	}
    	else if (id == R.id.indicator_shuffle)
    	{
    		// Toggles between SEQUENTIAL and SHUFFLE with a toast confirming the new state.
    		if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    		{
    			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
    		}
    		else
    		{
    			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    		}
    	}
    	else if (id == R.id.indicator_repeat)
    	{
    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    		Playlist.RepeatMode repeatMode = this.getRepeatMode();
    		switch (repeatMode)
    		{
    		case ALL_TRACKS:
    			// repeat off
    			this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    			break;
    		case OFF:
    			// repeat single track
    			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
    			// repeat all tracks
    			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
    			break;
    		default:
    			break;
    		}
    	}
    }

	/**
	 * Handles the long-press menu. The item id is the row position chosen in
	 * onCreateItemContextMenu and the group id selects the action; an item id of -1 goes straight
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent;
		boolean changed;
		Intent startIntent;
		
		int itemId;
		
		itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			// For each sound type, writing settings must be allowed first: if it is, the storage
			// step runs now; if not, the user is sent to the write-settings screen and
			// onActivityResult resumes the request.
			case 1:
				if (ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(SET_AS_RINGTONE_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						requestStoragePermission(SET_AS_ALARM_SOUND_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_ALARM_SOUND_REQUEST, itemId);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					// Shares the row's label as plain text. A missing item or playlist shows a
					// toast and then falls out of the switch, which still returns true.
					String shareText = "";
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							shareText = buildTrackLabel(selectedItem);
							if (shareText.length() == 0)
							{
								shareText = this.getString(R.string.listening_to, AppResources.getLabel(this, accentColor));
							}
							startIntent = new Intent(android.content.Intent.ACTION_SEND);
							startIntent.setType("text/plain");
							startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							startIntent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						startIntent = null;
					}
					if (startIntent != null)
					{
						this.startActivity(startIntent);
						return true;
					}
				}
				break;
			// Track info: the item is parked in pendingItem and dialog 3 is shown; the fetch
			// itself starts in onPrepareDialog.
			case 6:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null)
					{
						// The result of isLive is not used here; onPrepareDialog checks it again.
						item1.source.isLive();
						this.pendingItem = item1;
						this.showDialog(3);
					}
				}
				break;
			// Group 13 cancels the row's download through the bound cache service; without a bound
			// service nothing is canceled.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null)
					{
						// cancel the item's download
						audioCacheService.cancelDownload(item1.uri);
						return true;
					}
				}
				break;
			// Group 12 queues a download for downloadable, non-live items, directly when the cache
			// service is bound or through a DOWNLOAD intent with autoplay off when it is not.
			case 12:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(item1.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item1.uri);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			// Group 11 downloads the row and plays it afterwards. A PendingIntent for the
			// service's PLAY action carries the track index, playlist id, manager prefix and
			// title, plus a nested PendingIntent that reloads the playlist JSON, and it is handed
			// to the cache service with the autoplay flag set.
			case 11:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLive())
					{
						// Each PendingIntent gets its own IdGenerator request code so a
						// PendingIntent made earlier for another row is not reused for this one.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = item1.title;
						Intent autoplayIntent = new Intent(
							"com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", itemId);
						autoplayIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 
								0);
						if (currentPlaylist != null)
						{
							autoplayIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						autoplayIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476131_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							autoplayIntent.putExtra(
									"com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
						}
						Intent loadIntent = Audio476131_PlaylistManager.createLoadIntent(this, 
								"Audio476131_playlist.json");
						autoplayIntent.putExtra(
								"com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// With flags 0, getService can return null; that case is reported with a
						// toast and no download is started.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item1.uri, false, true, pendingIntent);																
							}
							else
							{
								Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
						}
						return true;
					}
				}
				break;
			// Groups 16 and 17 pause or stop, but only when the row is the current track of the
			// list the service is playing.
			case 16:
				if (audioService != null)
				{
					if (playlist != null && 
							playlist.matches(audioService.getPlaylist()) &&
							itemId == playlist.getCurrentIndex())
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						this.startService(serviceIntent);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null)
				{
					if (playlist != null && 
							playlist.matches(audioService.getPlaylist()) &&
							itemId == playlist.getCurrentIndex())
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						this.startService(serviceIntent);
						return true;
					}
				}
				break;
			// Group 18 restarts the row. For the playing track it seeks the service to 0; for any
			// row it resets the stored cache progress when the cache service is bound. True is
			// returned early only when the adapter exists to redraw.
			case 18:
				if (audioService != null && playlist != null)
				{
					changed = false;
					if (playlist.matches(audioService.getPlaylist()) &&
							itemId == playlist.getCurrentIndex())
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) 
						{
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Group 19 deletes the row's cached file, directly or through a DELETE intent to the
			// cache service.
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(selectedItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", selectedItem.uri);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			// Groups 14 and 15 both just play the row.
			case 14:
			case 15:
				this.playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			// Any recognised group that breaks out of the switch still reports the item as
			// handled, even when nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen in order: controls, click listeners, the list, restored state, auto-play
	 * choice, and finally the playlist, either built here or requested from the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio476131_activity_title);

		ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 is View.NO_ID, so the inflated controls keep the id from their
			// own layout.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
			
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
	    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	    button = (ImageButton)this.findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
        // recyclerView is assumed to exist in audio_main; several methods call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppResources.resolveDefault(this);
		}
		boolean gettingTrackInfo;
		// Restores the track-info dialog state. A saved pendingItem means a metadata fetch was
		// interrupted, which also counts as getting track info.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = this.showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is put back before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		boolean isCreating = savedInstanceState == null;
		boolean isStartingFromNotification = false;
		Intent thisIntent = this.getIntent();
		if (thisIntent != null)
		{
			// The auto-play extra applies only to a fresh creation, not to a recreation after
			// rotation.
			autoPlayTrackIndex = savedInstanceState == null ? thisIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			isStartingFromNotification = thisIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = isCreating && !isStartingFromNotification;
				
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio476131_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.fromResources(this, 
					R.array.Audio476131_track_types, 
					R.array.Audio476131_track_files);
			if (playlistExpandable)
			{
				this.needRefresh = true;
				// Maximum cache age: 24 * 60 * 60 * 1 * 1000 = 86,400,000 ms, one day. While track
				// info is shown or being fetched, 0 is passed instead.
				this.loadPlaylistFromCache((this.showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1 * 1000);
			}
			else
			{
		        // create a new playlist
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // Non-expandable lists are built synchronously from the four resource arrays with
		        // the stored modes, and the adapter is attached right away.
		        expander.playlistKey = "Audio476131/playlist_906522_714185_476131";
		        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, 
		        		R.array.Audio476131_track_files,
		                R.array.Audio476131_track_titles,
		                R.array.Audio476131_track_descriptions,
		                R.array.Audio476131_track_types);
		        resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
		        resourceExpander.shuffleMode = this.getShuffleMode();
		        resourceExpander.repeatMode = this.getRepeatMode();
		        resourceExpander.owner = this.getClass().getName();
		        this.playlist = resourceExpander.build();
		
		        this.refreshAdapter();
		        
			}
		}
		else
		{
			// the playlist manager is already loading or expanding
			if (savedInstanceState == null)
			{
				// Only a fresh creation recomputes these flags; on recreation they were restored
				// from the saved state above.
				this.needRefresh = this.playlistExpandable = Playlist.fromResources(this, 
						R.array.Audio476131_track_types, 
						R.array.Audio476131_track_files);
			}
			// An expansion already in progress keeps its spinner after recreation.
			if (Audio476131_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates dialog 2 (track info, its content filled in onPrepareDialog) and dialog 3
	 * (indeterminate progress while fetching). Both clear their state when dismissed or canceled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			this.trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Canceling the progress dialog stops the fetch and removes the dialog so it
					// is rebuilt fresh next time; with no task running only the default cancel
					// happens.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Inflates the options menu, pins share to the toolbar when shareOnToolbar is set, and keeps
	 * refresh only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnToolbar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item becomes available only here, so a spin requested earlier through
		// refreshSpinning is started now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, 
				false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	    AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is canceled so its callback does not post dialogs for a destroyed
		// activity.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		boolean handled = true;
		
    	Intent serviceIntent;
		
		switch (itemId)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
	    	// The scroll position is saved before the refresh rebuilds the list.
	    	this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.share:
			// The share text is taken in order of preference: the service's track title (not the
			// no-track text) plus the URI of a remote track; otherwise the label of the list's
			// current item; otherwise the app label.
			String shareText = "";
			if (audioService != null &&
					audioService.hasTrack())
			{
				String title = audioService.getTrackTitle();
				if (title != null && 
						title.length() > 0 &&
						!title.equals(this.getString(R.string.no_track)))
				{
					shareText = this.getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText = shareText + playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) 
			{
				shareText = buildTrackLabel(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = this.getString(R.string.listening_to, AppResources.getLabel(this, accentColor));
			}
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(sendIntent);
			break;
		// The shuffle entries are applied here and also passed on to the base class by leaving
		// handled false.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// also passed on to the base class
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
			break;
		default:
			handled = false;
			break;
		}

		// Unhandled items go to the base class and its answer is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

    @Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position and current track for the next launch.
		this.savePlaybackState();
    	retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo* fields each time it is shown, and for dialog 3 starts the
	 * metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
			
		if (id == 2)
		{
			// Without track info to show, the dialog keeps whatever content it last had.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView field = (TextView)this.trackInfoView
					.findViewById(R.id.title_text);
			if (field != null)
			{
				field.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: this.getString(R.string.track_has_no_title));
			}
			
			// Each optional row (artist, album, year, stream status, description) shows its
			// heading, divider and text together, or hides all three when the value is empty.
			View heading = this.trackInfoView
					.findViewById(R.id.artist_heading);
			View divider = this.trackInfoView
					.findViewById(R.id.artist_line);
			TextView textView = (TextView)this.trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			divider = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)this.trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			divider = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)this.trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)this.trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			divider = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)this.trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling before layout would be clamped to the old height.
						scrollView.post(new Runnable() {
							
							@Override
							public void run()
							{
								scrollView.scrollTo(0, Audio476131.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Picks a fetch by item type: live streams through HtmlFetchTask, unless the stream is
			// the one that last failed; local assets through AssetMetadataTask; other files
			// through RemoteMetadataTask.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				if (item.source.isLive())
				{	
					// The stream that failed last is not fetched again; its info is shown with
					// empty stream data instead.
					if (hasChangedHtml(item.uri))
					{
						this.pendingItem = item;
						HtmlFetchTask.ResponseCallback listener = new HtmlFetchTask.ResponseCallback() {

							@Override
							public void onResponseReady(ShoutcastInfo result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onResponseError(int errorCode)
							{
								// lastHtml keeps the stream that failed, so its next lookup is not fetched again.
								lastHtml = item.uri;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
							
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						this.pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					this.pendingItem = item;
					MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback() {

						@Override
						public void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description)
						{
							// Pending state is cleared on the worker thread; the dialog swap is
							// posted to the main thread because dialogs must be handled there.
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										// Empty metadata falls back to the playlist's own title
										// and description.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						@Override
						public void onIOException(IOException e)
						{
							showTrackInfo(item, null);
						}
						
					};
					if (item.isLocal())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						this.pendingTask = task;
						try
						{
							// Asset paths are relative to the playlist folder when it has one.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String filePath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								filePath = assetFolder + "/" + filePath;
							}
							AssetFileDescriptor audioFD = this.getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { audioFD });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the item's own title and
							// description are shown instead of an error.
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Runnable() {

									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());							
									}
									
								});							
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						this.pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item, for example after the fetch was canceled during
				// recreation, the progress dialog is just removed.
				if (this.handler != null)
				{
					this.handler.post(new Runnable() {

						@Override
						public void run()
						{
							removeDialog(3);
						}
						
					});							
				}
			}
		}
	}

	/**
	 * Checks the menu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem shuffleItem = submenu.findItem(
						this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
							? R.id.shuffle_mode_off 
							: R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				// This lookup is for the repeat entry even though the variable is named
				// shuffleItem.
				MenuItem shuffleItem = submenu.findItem(menuItemId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The result for a SET_AS_* code sets the sound for the item in pendingAction; a denial does
	 * nothing further, and the pending pair is cleared in all cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case SET_AS_ALARM_SOUND_REQUEST:
			if (grantResults.length > 0 &&
			        grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setItemAsSound(pendingAction, RingtoneManager.TYPE_ALARM);
			}
			break;
		case SET_AS_NOTIFICATION_SOUND_REQUEST:
			if (grantResults.length > 0 &&
			        grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setItemAsSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_AS_RINGTONE_REQUEST:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setItemAsSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingAction = -1;
	}

	/**
	 * After returning from the background, an expandable list is re-synced with the manager's last
	 * status: EXPANDED expands again, SAVED reloads the cache with the one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio476131_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylistFromCache(24 * 60 * 60 * 1 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the keys that onCreate reads back. The dialog scroll is captured only while the info
	 * dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		// The key name is kept as is because onCreate reads the same string.
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewLayout = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null)
			{
				this.trackInfoScrollY = scrollViewLayout.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback and cache services and registers the three receivers. The null checks
	 * keep a repeated onStart from binding or registering twice; onStop clears the fields so the
	 * next start registers again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingInProgress)
		{
			bindingInProgress = true;
			// The START action with player type 0 is the intent used for binding.
			Intent startIntent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(
					"com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE",
					0);
			this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();			
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) 
		{
			IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();			
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Draws the UI from whatever the service already reports, before any broadcast arrives.
		this.refreshPlayerState();
	}

	/**
	 * Saves an expandable list unless the manager is busy saving or expanding, cancels the sync,
	 * unbinds both services, unregisters the receivers, and drops the cached title and seek views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio476131_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (this.serviceBound)
		{
		    // bindingInProgress is cleared only here, which lets the next onStart bind again.
		    this.unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor,
			int toolbarFgColor)
	{
		// -1 means no swatch colour, so the controls keep their current background.
		if (toolbarBgColor != -1)
		{
			this.toolbarColor = toolbarBgColor;
			LinearLayout view = (LinearLayout)this.findViewById(R.id.music_controls);
			if (view != null)
			{
				view.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarFgColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets primaryColor from the toolbar theme when given -1, otherwise from the swatch colour,
	 * and derives secondaryColor as the theme's contrast colour against it. It then tints the
	 * transport controls, title and times with the primary colour and the two mode indicators with
	 * the secondary one.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// -1 means: take the colors from the toolbar theme
		if (swatchColor == -1)
		{
			int themeResourceId = ThemeUtils.resolveThemeResId(this, 
					R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				primaryColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, themeResourceId));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}
		// Without a toolbar theme the secondary colour stays equal to the primary.
		secondaryColor = primaryColor;
		int themeResourceId = ThemeUtils.resolveThemeResId(this, 
				R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			secondaryColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeResourceId), primaryColor);
		}
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Seeds the manager's current playlist with an expander carrying the key, modes and owner,
	 * then asks the manager service to expand it from the four resource arrays and save it to the
	 * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
	    Intent expansionIntent = new Intent(
	    		"com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.action.EXPAND", 
	    		null, this.getApplicationContext(),
	            Audio476131_PlaylistManager.class);
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.playlistKey = "Audio476131/playlist_906522_714185_476131";
	    expander.mode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = this.getShuffleMode();
	    expander.repeatMode = this.getRepeatMode();
	    expander.owner = this.getClass().getName();
	    // The manager reads this static playlist when it handles the EXPAND intent, so it must be
	    // set before startService.
	    Audio476131_PlaylistManager.setCurrentPlaylist(expander.build());
			expansionIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio476131_track_files);
			expansionIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio476131_track_titles);
			expansionIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio476131_track_descriptions);
			expansionIntent.putExtra(
				"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio476131_track_types);
	    expansionIntent.putExtra(
	    	"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", 
	    	"Audio476131_playlist.json");
	    expansionIntent.putExtra(
		    "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
		    true);
	    this.startService(expansionIntent);
	    this.startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to load the saved JSON if it is no older than the given age; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromCache(long maxExpirationMilliseconds)
	{
	    Intent loadPlaylistIntent = new Intent(
	    		"com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.action.LOAD", 
	            null, this, 
	            Audio476131_PlaylistManager.class);
	    loadPlaylistIntent.putExtra(
	    		"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", 
	            "Audio476131_playlist.json");
	    loadPlaylistIntent.putExtra(
	    		"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    		maxExpirationMilliseconds);					
	    this.startService(loadPlaylistIntent);
	}
	
	/**
	 * Attaches a PlaylistAdapter on first use or swaps in the current playlist, restores the saved
	 * scroll position, and runs the same one-time auto-play as onServiceConnected, since either of
	 * the two may be the first to have both the list and the service.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio476131));
		}
		else
		{
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        {
	        	adapter.setPlaylist(playlist);
	        }
		}
		// Scroll state lives in the activity's own preferences, saved by savePlaybackState.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean serviceIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() ||
						(audioService.isPaused() && !serviceIsCurrentPlaylist))
				{
					playTrackAt(this.autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean serviceIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() ||
						(audioService.isPaused() && !serviceIsCurrentPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state and the
	 * current track; commit writes synchronously before the activity may be stopped.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches it
	 * by id.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && 
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False for null or for the stream whose fetch last failed, so only other live streams are
	 * fetched.
	 */
	private boolean hasChangedHtml(String uri)
	{
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One listener is used for both buttons; callers tell them apart by the which value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Clears the pending fetch state at once, then on the main thread swaps the progress dialog
	 * for the info dialog. Stream details are included only when a non-empty ShoutcastInfo is
	 * given; artist, album and year are always blanked.
	 */
	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo streamingInfo)
	{
		this.pendingTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcast = "";
					// empty() is compared by reference, so only that exact instance counts as no
					// stream data.
					if (streamingInfo != null && streamingInfo != ShoutcastInfo.empty())
					{
						String key = System.getProperty("line.separator");
						// With a station name "X" and item title "Song", the title becomes "Song",
						// two line separators, then "X".
						trackInfoTitle = streamingInfo.getStationName().length() > 0 ? item.title + key + key + streamingInfo.getStationName() : item.title;
						shoutcast = getString(streamingInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + key +
								getString(R.string.metadata_current_listeners, streamingInfo.currentListeners, streamingInfo.totalListeners) + key +
								getString(R.string.metadata_peak_listeners, streamingInfo.peakListeners) + key +
								getString(R.string.metadata_max_listeners, streamingInfo.maxListeners) + key +
								getString(R.string.metadata_bitrate, streamingInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                // The return value is not used; this call changes no state.
	                hasChangedHtml(item.uri);
				}
				
			});							
		}
	}

	/**
	 * Sets the local current index first, then, if the adapter has an item there and the service
	 * is bound, hands this playlist to the service and sends PLAY for that index. Without a bound
	 * service only the local index changes.
	 */
	private void playTrackAt(int itemIndex)
	{
		// set new track
		if (this.playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
	    if (audioItem != null)
	    {
	    	if (audioService != null)
	    	{
	    		audioService.setPlaylist(playlist);
	    		audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(),
				        null, this, audioService.getClass());
				startIntent.putExtra(
					"com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX",
					itemIndex);
				this.startService(startIntent);
			    // The title view is dropped so the next setTrackTitle looks it up again.
			    this.trackTitleView = null;
			    // If the connection was lost, binding with the same PLAY intent reconnects and
			    // lets onServiceConnected refresh the UI.
			    if (!this.serviceBound)
				{
					bindingInProgress = true;
					this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);						
				}								
				else 
				{
				    this.refreshPlayerState();
				}
	    	}
	    }
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are rejected for every type
	 * and ringtones on devices without telephony; otherwise SetRingtoneService gets the item,
	 * playlist folder and type and does the work in the background.
	 */
	private void setItemAsSound(int listPosition, int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
		    AudioItem item = null;
		    if (playlist != null)
		    {
		    	if (playlist.isValidIndex(listPosition))
		    	{
		    		item = playlist.getItem(listPosition);
		    	}
				if (item != null)
				{
	    			if (item.source.isLive())
	    			{
	  					String message = this.getString(R.string.unable_to_set_live_stream, 
	  							this.getSoundTypeName(type));
	  					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	  					return;
	    			}
	    			else if (!this.hasTelephony() && 
	    					type == RingtoneManager.TYPE_RINGTONE)
	    			{
	  					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	  					return;
	    			}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
						"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", 
						item);
					intent.putExtra(
						"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", 
						playlist.folder);
					intent.putExtra(
						"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", 
						type);
					this.startService(intent);
		    	}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				}
		    }
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		}
		else
		{
			String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, 
					this.getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores it in
	 * preferences and shows the optional toast; a null or empty popupText shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (popupText != null && popupText.length() > 0)
		{
			showToast(popupText);
		}
	}

	/**
	 * Shuffles the local list when SHUFFLE is chosen. The service's list is shuffled too when
	 * isSameAs reports it is not the local list (or there is no local list), and in every case
	 * takes the new mode; the choice is then stored and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
            	playlist.shuffle();
            }
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
            	(playlist != null ? !servicePlaylist.isSameAs(playlist) : true))
            {
            	servicePlaylist.shuffle();
            }
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (popupText != null && popupText.length() > 0)
		{
			showToast(popupText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records the request, then on OK opens the system screen for this app's write-settings
	 * permission; the answer returns through onActivityResult with WRITE_SETTINGS_REQUEST, and any
	 * other choice or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingAction = itemIndex;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							writeSettingsIntent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
							Audio476131.this.startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
							break;
						default:
							pendingRequestCode = -1;
							pendingAction = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingAction = -1;
					}
				});
	}

    /**
     * Expands the refresh action view when the menu item exists; otherwise it leaves
     * refreshSpinning set so onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshAnimation()
    {
	    if (refreshMenuItem != null)
	    {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    this.refreshSpinning = false;
	    }
	    else
	    {
	    	// start once the refresh menu item exists
	    	this.refreshSpinning = true;
	    }
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshSpinning = false;
	}
	
	/**
	 * Re-reads the player into the controls. When the service is missing or plays another list,
	 * everything resets to the no-track state. Otherwise the seek bar is scaled to the track
	 * duration, the title is filled if still empty, position and total time are shown, the
	 * once-a-second updater is posted while playing, and the user seek listener is attached.
	 */
	private void refreshPlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !this.isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                	adapter.notifyDataSetChanged();
                }
				return;
			}
			
			seekBar.setEnabled(true);
			boolean isPrepared = audioService.hasTrack();
			if (isPrepared)
			{
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The service title only replaces an empty or no-track title, so a status or error
				// text set by a broadcast is not overwritten.
				if (trackTitleView == null || 
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}
			    int seekPosition = audioService.getPosition();
			    String positionLabel;
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					positionLabel = TimeFormatter.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					positionLabel = "0:00";
				}
				setCurrentTimeText(positionLabel);
				String totalTimeText;
				int totalTime = audioService.getDuration();
				if (totalTime != -1)
				{
					totalTimeText = TimeFormatter.format(totalTime);
				}
				else
				{
					totalTimeText = "0:00";
				}
				setTotalTimeText(totalTimeText);
				// Each call posts another updater while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				
				@Override
				public void onProgressChanged(SeekBar seekBar,
												int progress,
												boolean fromUser)
				{
					// Only user drags seek, and only on this playlist; the time label follows the
					// thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			};
			seekBar.setOnSeekBarChangeListener(listener);
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pushes a freshly loaded or expanded list to the service while keeping its current track. If
	 * the service's list is a different object with the same id, the index is carried over,
	 * re-found by item and then by URI when the track has moved. Example: the service plays index
	 * 3, and the new list has an item inserted above it, so index 3 no longer holds that track,
	 * indexOf finds it at 4, and 4 becomes current.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isSameAs(playlist))
				{
					// A service list with another id is left untouched and the new list is not
					// pushed.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// id's are the same, so carry over the current track index
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// look up the playing track on the updated list, by item and then by file name
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 is not valid, so when the track cannot be found the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows show the right state after
				// the swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// The list is pushed also when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Sets the manager's static current playlist before sending SAVE, because the manager reads
	 * the list from there.
	 */
	private void savePlaylist()
	{
	    Intent saveIntent = new Intent(
	    		"com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.action.SAVE", 
				null, this, 
				Audio476131_PlaylistManager.class);
	    saveIntent.putExtra(
	    		"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
	    		"Audio476131_playlist.json");
		Audio476131_PlaylistManager.setCurrentPlaylist(playlist);
	    this.startService(saveIntent);
	}

	/**
	 * Stops the blink and forces the label visible; when the time view was never looked up,
	 * nothing is stopped.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible; playing state counts only when the service plays
	 * this activity's list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Swaps in the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinting the
	 * active modes with primaryColor and OFF with secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			switch (repeatMode)
			{
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint to primaryColor; SEQUENTIAL
	 * resets the icon and uses secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Supplies audio_main as the layout for the base activity.
	 */
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
}
