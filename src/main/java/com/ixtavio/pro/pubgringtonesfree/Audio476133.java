/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and lets the user set a track as ringtone, notification or alarm sound, share
 * it, download it or view its track info. The playlist is either built straight from resource
 * arrays or, when expandable, obtained from Audio476133_PlaylistManager, which is started with
 * LOAD, EXPAND or SAVE intents and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback goes through AudioService, bound in onStart and unbound in
 * onStop: commands go out as startService intents, and state comes back through
 * AudioServiceReceiver broadcasts and direct queries. AudioCacheService is bound alongside it, and
 * PlaylistCacheTask brings each track's cache record in line with the files on disk whenever the
 * cache service connects or the playback state changes. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the activity's playlist and the service's playlist.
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
 * Serves as the click listener for the control buttons and, through the two PlaylistAdapter
 * interfaces, receives row taps and builds row context menus. onCreateItemContextMenu adds menu
 * groups 1 to 4 and 6, using the row position as the item id. onContextItemSelected also handles
 * groups 11 to 19, which that method does not add.
 */
public class Audio476133 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" theme name.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown from the track info context item. onPrepareDialog for this id starts the metadata
	 * fetch, and the fetch result removes this dialog and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The same file name goes into every LOAD, EXPAND and SAVE request and into the load intent
	 * built for download-and-play, so all of them read and write one saved playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio476133_playlist.json";

	private int toolbarSwatch;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
	 * saved in the instance state and compared with the no_track string to decide whether a new
	 * title may replace it.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. onServiceDisconnected clears
	 * only serviceBound, so this reference can outlive the binding, and each use checks it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Each receiver field is registered in onStart only while it is null, and onStop unregisters
	 * it and sets it back to null. That null check is what keeps a receiver from being registered
	 * twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs through this field: startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels and clears it.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what the track info dialog shows. fillShoutcastInfo or onMetadata
	 * fills them and onPrepareDialog reads them; they are saved and restored so the dialog
	 * survives recreation with its scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Metadata/Shoutcast fields
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch in progress for the track info dialog. Cancelling the progress dialog or
	 * destroying the activity cancels it, and a finished fetch clears it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * hasNewHtml compares a uri with this value to decide whether a live stream's info is fetched.
	 * It is restored from and saved under the "LastBad7Html" instance state key.
	 */
	volatile String lastHtml;

	/**
	 * True when Playlist.fromResources reports that the playlist must go through the playlist
	 * manager. In that case onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both the playlist and the service exist. It is set
	 * only on a fresh launch that did not come from a notification, and it is cleared after the
	 * first attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spin requested while the refresh menu item did not exist yet.
	 * onCreateOptionsMenu starts the spin once it finds the item, and the flag survives recreation
	 * in the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set from
	 * whether the playlist is expandable.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. When the service already holds a matching one, onServiceConnected
	 * swaps in the service's instance, so both refer to the same current index and player state.
	 */
	private Playlist playlist;
	private CacheHelper cacheBinding;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet. onCreate resolves it once, and it supplies the fallback label for
	 * share text.
	 */
	int defaultTitleId = -1;

	/**
	 * pendingRingtoneType and pendingTrackIndex carry a set-sound request across the
	 * write-settings and storage permission prompts. Types 1, 2 and 3 mean ringtone, notification
	 * and alarm, the type doubles as the permission request code, and -1 in either field means no
	 * request.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * showToast reuses this single Toast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * applyToolbarColors recomputes both tints. The active tint marks buttons and modes that are
	 * on; the inactive tint marks shuffle and repeat when they are off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback. serviceBinding marks a bind that has already
	 * been requested, so onStart does not request another; both are cleared when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These menu switches start true, and nothing in this class changes them. They gate both the
	 * context menu entries and the actions taken for those entries.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch. -1
	 * means none; when it is set, it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback service. On connect it refreshes the controls, resumes the blink
	 * for a paused session, reconciles the activity's playlist with the service's and runs any
	 * pending auto-play, then redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference; the checks below test the
			// result for null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlayerControls();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist with matching content is adopted as it is, and one
				// with different content is left playing untouched. A missing or empty one is
				// replaced by the activity's playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play may start only when the service is idle, or is paused on a different
				// playlist. For example, a service paused on this same playlist gives false, so
				// reopening the screen does not take over a paused session.
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// Both requests are cleared whether or not they played, so auto-play is tried only
				// once after the playlist and the service are both present.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file, merges this
	 * screen's own cache file into it and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFileName("audio_cache.dat");
			cacheService.loadAndMerge("Audio476133_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the visibility, so the time shows and hides on alternate ticks;
				// resetBlink stops the timer and makes the time visible.
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs on the seek bar's handler and reposts itself every second only while the service
	 * reports playing. Pausing or stopping therefore ends the loop by itself, and
	 * refreshPlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and it is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text from the title, a bracketed list of the non-empty artist, album and year,
	 * and then the uri for remote items. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". An item without a title yields only its uri, and a null item
	 * yields an empty name; the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String sPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Null fields become empty strings, so the checks below test only length.
				if ((artist != null) && (artist.length() > 0))
					;
				else artist = "";
				if ((album != null) && (album.length() > 0))
					;
				else album = "";
				if ((year != null) && (year.length() > 0))
					;
				else year = "";
				sPlaying = title;
				if ((artist.length() != 0) || (album.length() != 0) || (year.length() != 0))
				{
					sPlaying += " (";
					if (artist.length() != 0) sPlaying += artist;
					if (album.length() != 0)
					{
						if (artist.length() != 0) sPlaying += ", ";
						sPlaying += album;
					}
					if (year.length() != 0)
					{
						// The comma before the year is added only when artist or album already
						// went in, so a title with only a year gives "Song (1999)".
						if ((artist.length() != 0) || (album.length() != 0)) sPlaying += ", ";
						sPlaying += year;
					}
					sPlaying += ")";
				}
				if (item.isRemote())
				{
					if (sPlaying.length() > 0) sPlaying += " ";
					sPlaying += item.uri;
				}
			} else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) sPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, sPlaying);
	}

	/**
	 * Second step of setting a sound. It remembers the request, then asks for external storage
	 * write access if it is missing, showing an explanation dialog first when the platform asks
	 * for one. When access is already granted, it maps which to a RingtoneManager type and sets
	 * the sound at once; a later grant arrives in onRequestPermissionsResult, keyed by which.
	 */
	private void requestStorageAndSetTrack(int which, int position)
	{
		pendingRingtoneType = which;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, 1 to 3, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio476133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancel);
			} else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
		} else
		{
			// Values other than 1, 2 and 3 set nothing but still clear the pending request.
			switch (which)
			{
				case 1:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge as the age limit
	 * in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.LOAD", null, this, Audio476133_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. The info counts as present only when it is not
	 * the object that ShoutcastInfo.empty() returns, compared by reference. Present info adds the
	 * station name below the title after a blank line, plus online status, listener counts and
	 * bitrate; otherwise only the title shows. Artist, album and year are emptied, so their rows
	 * are hidden.
	 */
	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info)
	{
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String NL = System.getProperty("line.separator");
			trackInfoTitle = (info.getStationName().length() > 0) ? item.title + NL + NL + info.getStationName() : item.title;
			trackInfoShoutcast = new StringBuilder()
				.append(getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NL)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)).append(NL)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NL)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NL)
				.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the main thread, where the
	 * progress dialog is removed and the info dialog opens scrolled to its top.
	 */
	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode restore the shuffle icon with the inactive tint. SHUFFLE
	 * only recolors it and keeps whichever icon is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE:
				{
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * icon and stores the mode under PLAYLIST_MODE, where getShuffleModePref reads it back. A
	 * toast appears only for a non-empty message, so menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		// This local shadows the field. When the service shares the activity's instance, that
		// instance was already shuffled above, so isSameAs prevents a second shuffle.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((this.playlist == null) || !playlist.isSameAs(this.playlist)) playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) showToast(msg);
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, redraws the icon and stores
	 * the mode under REPEAT_MODE for getRepeatModePref.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) showToast(msg);
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its button argument.
	 * Dismissing with back or an outside touch goes to onCancel instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * The pause button shows only when the player is playing and the service is on this playlist;
	 * otherwise the play button shows. Exactly one of the two is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playerPlaying)
	{
		boolean isPlaying = false;
		if (playerPlaying && isPlayingThisPlaylist()) isPlaying = true;
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A cache entry counts as available only when the cache service is bound, the path is
	 * non-empty and a file exists at the service's cache path for it. PlaylistCacheTask calls this
	 * from its worker thread.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * True for a non-null value that differs from lastHtml, so a null uri never triggers a fetch.
	 */
	private boolean hasNewHtml(String html)
	{
		return ((html != null) && !html.equals(lastHtml));
	}

	/**
	 * First step of setting a sound on devices that need the write-settings grant. After
	 * confirmation it opens the system screen for this package with request code 50, and
	 * onActivityResult moves on to the storage step if the grant was given. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsAndSetTrack(int which, int position)
	{
		pendingRingtoneType = which;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixtavio.pro.pubgringtonesfree"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancel);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlist)
	{
		// Nothing happens unless both the service and the playlist exist. When the service holds a
		// different playlist instance with matching content, its current track is carried over
		// into the new playlist.
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// When the service's playlist is already the activity's current instance, there is
				// no index to carry over.
				if (!servicePlaylist.isSameAs(this.playlist))
				{
					// With different content it returns before the handover, so the service keeps
					// playing its own playlist.
					if (!servicePlaylist.matches(playlist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is reused only if the new playlist has the same item at
					// that index. Otherwise the current item is looked up first as an item, then
					// by uri. For example, if the service plays X at index 3 and the reloaded list
					// has X at index 5, the index becomes 5.
					if ((index == -1) || !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1) index = playlist.indexOfUri(item.uri);
						} else index = -1;
					}
					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
				}
				// The new playlist takes the service's player state before it is handed over.
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means the active tint comes from the toolbar theme; any other value is used
	 * directly. If the theme attribute is missing, activeTint keeps its previous value. The
	 * inactive tint is a contrast color computed from that theme, or equals the active tint when
	 * there is no theme. Shuffle and repeat start with the inactive tint until their indicators
	 * are updated.
	 */
	private void applyToolbarColors(int fallbackSwatch)
	{
		int swatch = fallbackSwatch;
		if (swatch == -1)
		{
			int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				swatch = ThemeUtils.readColor(ThemeUtils.themeFor(this, resId));
				activeTint = swatch;
			}
		} else activeTint = swatch;
		inactiveTint = activeTint;
		int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveTint = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, resId), activeTint);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView tv = ((TextView) findViewById(R.id.track_title));
		if (tv != null) tv.setTextColor(activeTint);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeTint);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		tv = ((TextView) findViewById(R.id.time_total));
		if (tv != null) tv.setTextColor(activeTint);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid row, a non-live item
	 * and, for ringtones, telephony. At the first failure it shows a toast and does nothing more.
	 * Otherwise SetRingtoneService receives the item, its folder and the type, and its result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int track, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast
								.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast
				.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Marks the row as current in the activity's playlist, hands that playlist to the service and
	 * sends the play action with the row index. The item comes from the adapter, so nothing plays
	 * before the list has an adapter or while audioService is null.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
			startService(intent);
			// A null title view makes refreshPlayerControls take the title from the service again.
			titleView = null;
			// If the service is not bound yet, the same intent binds it, and playerConnection
			// refreshes the controls on connect.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else refreshPlayerControls();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other; callers in
	 * this class pass only those three.
	 */
	private String getTypeLabel(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the no_track checks
	 * see the latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Builds a playlist from an expander that carries the key, the stored shuffle and repeat modes
	 * and this class as owner, and leaves it with the playlist manager. It then asks the manager
	 * to fill the playlist from the resource arrays and save it. The refresh item spins until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476133_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio476133/playlist_906522_714185_476133";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.owner = getClass().getName();
		Audio476133_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476133_track_files);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476133_track_titles);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476133_track_descriptions);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476133_track_types);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Attaches a PlaylistAdapter on first use and otherwise gives the existing adapter the new
	 * playlist, then scrolls to the top row saved by savePlaybackState.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio476133));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(topIndex);
		}
		if ((playlist != null) && (audioService != null))
		{
			// Auto-play fires only while the service is stopped, or is paused on a
			// different playlist. Otherwise the request is dropped. Either way the flags are
			// cleared once both playlist and service exist.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a named file that is separate from getPreferences, which holds the
	 * list position and playback state.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF; the stored text must be a RepeatMode name, or valueOf
	 * throws. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) repeat = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeat == null)
			if (playlist != null) repeat = playlist.repeatMode;
			else if (audioService != null) repeat = audioService.getRepeatMode();
			else repeat = Playlist.RepeatMode.OFF;
		return repeat;
	}

	/**
	 * Works the same way as getRepeatModePref, using PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
	 * playlist's player state and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) topIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * This compares playlists with matches, not by instance.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// False whenever the service or the playlist is missing.
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 (API 23) there is no separate grant, so writing settings counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else return true;
	}

	/**
	 * A phone type of PHONE_TYPE_NONE means no telephony, so ringtone options are hidden and
	 * refused on such devices. A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * If the menu item is not there yet, refreshSpinning records the request so that
	 * onCreateOptionsMenu can start the spin later.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		refreshSpinning = (refreshMenuItem != null) ? false : true;
	}

	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Redraws the controls from the service. When the service is on this playlist, the seek bar is
	 * enabled, sized to the track duration and set to the position, the title is filled in if none
	 * is shown, and progress updates start while playing. Otherwise everything resets to no track
	 * and the list is redrawn. The seek bar is looked up on every call because onStop clears it.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// A service title replaces the shown text only when there is no view, no text
					// or the no_track placeholder, so titles set from broadcasts are kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					String time;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1) time = TimeFormatter.format(duration);
					else time = "0:00";
					setTotalTimeText(time);
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// Dragging seeks only while the service is on this playlist, but the
							// time text follows the thumb either way.
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
	 * starts it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.SAVE", null, this, Audio476133_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio476133_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (blinkScheduler != null) blinkScheduler.start();
	}

	/**
	 * Stops the blink only when the time view exists, and leaves the time visible.
	 */
	private void resetBlink()
	{
		if (blinkScheduler != null && currentTimeView != null)
		{
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleModePref());
		updateRepeatIndicator(getRepeatModePref());
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		playTrackAt(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Track info needs a non-null item, and ringtone also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneMenu && hasPhoneService())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio476133_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetTrack. With
	 * the grant, the remembered request moves on to the storage step; without it, the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
					requestStorageAndSetTrack(pendingRingtoneType, pendingTrackIndex);
			} else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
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
	 * Play sends the playlist and its current index to the service. Prev and next go to the
	 * service only when it is on this playlist; otherwise they only move the highlighted row.
	 * Shuffle toggles the stored mode, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		} else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle)
		{
			if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatModePref();
			switch (repeatMode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The menu item ID is the position of the list item
		int position = menuItem.getItemId();
		// Item id -1 carries no row, so the superclass handles it.
		if (position == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId())
		{
			// Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the fetch.
			case 6: // track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.source.isLive();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Each sound type first needs the write-settings grant and then storage access; both
			// paths end in setTrackAsSound.
			case 1: // ringtone
				if (showRingtoneMenu)
				{
					if (canWriteSettings()) requestStorageAndSetTrack(1, position);
					else requestWriteSettingsAndSetTrack(1, position);
				}
				return true;

			case 2: // notification sound
				if (showNotificationMenu)
				{
					if (canWriteSettings()) requestStorageAndSetTrack(2, position);
					else requestWriteSettingsAndSetTrack(2, position);
				}
				return true;

			case 3: // alarm sound
				if (showAlarmMenu)
				{
					if (canWriteSettings()) requestStorageAndSetTrack(3, position);
					else requestWriteSettingsAndSetTrack(3, position);
				}
				return true;

			// Shares the row's now-playing text as plain text; a missing playlist or item produces
			// a toast instead.
			case 4: // share
				if (showShareMenu)
				{
					Intent share = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String s = buildNowPlayingText(item);
							if (s.length() == 0) s = getString(R.string.listening_to, AppResources.getLabel(this, defaultTitleId));
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, s);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (share != null) startActivity(share);
				}
				return true;

			// Builds a pending play intent for this row, carrying the playlist id, the manager's
			// action prefix, the title and a pending load intent for the saved playlist. It hands
			// that intent to the cache service so playback starts after the download. Each
			// PendingIntent gets its own request code from IdGenerator, because PendingIntents
			// that differ only in extras would otherwise be treated as one. Without a bound cache
			// service, the download goes through a DOWNLOAD intent.
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.source.isLive())
					{
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = item.title;

						Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
						if (playlist != null) intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476133_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title);
						Intent loadIntent = Audio476133_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingPlay != null)
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true, pendingPlay);
							} else
							{
								Intent download = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
								download.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true);
								download.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(download);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						} else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			// Queues a download without playing, directly when the cache service is bound and by
			// intent otherwise; live and non-downloadable items are skipped.
			case 12: // download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.source.isLive())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(item.uri);
							return true;
						}
						Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;

			case 13: // cancel download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(position);
					if (item != null) cacheService.cancelDownload(item.uri);
				}
				return true;

			case 14:
			case 15: // play
				playTrackAt(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the row that is current in a service playlist matching
			// this one.
			case 16: // pause
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex())
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			case 17: // stop
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex())
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			// Resets the row's stored progress to 0 so it starts from the beginning; if the row is
			// the one playing, the player also seeks to 0. The list is redrawn only when something
			// changed.
			case 18: // restart
				if ((audioService != null) && (playlist != null))
				{
					boolean refresh = false;
					if (playlist.matches(audioService.getPlaylist()) && position == playlist.getCurrentIndex())
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress2(playlist.getUri(position), 0);
						refresh = true;
					} else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Deletes the cached file through the bound service, or with a DELETE intent when the
			// service is not bound.
			case 19: // delete downloaded file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(item.uri);
							return true;
						}
						Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				return true;

			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the controls and the list, restores the track info and menu state, decides on
	 * auto-play and picks the playlist source. An expandable playlist goes through the playlist
	 * manager, and any other is built straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476133_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) b.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rest of the class uses the recycler without null checks, so it relies on the layout
		// providing it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) defaultTitleId = AppResources.resolveDefault(this);
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch restored here counts as showing track info, which makes the load
			// below pass 0 as the maximum age instead of 24 hours.
			if (pendingTrackInfoItem != null) wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// A recreated activity ignores the auto-play extra; only a fresh launch reads it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending is set only for a fresh launch that did not come from the notification.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// While the manager is already loading, no new request is sent from here.
		if (!Audio476133_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.fromResources(this, R.array.Audio476133_track_types, R.array
					.Audio476133_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists show the refresh item. The load passes 0 instead of the
				// 24-hour limit while track info is showing or being fetched.
				refreshNeeded = true;
				// A cached playlist younger than 24 hours is reused
				loadPlaylistWithMaxAge((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
			} else
			{
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio476133/playlist_906522_714185_476133";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio476133_track_files,
						R.array.Audio476133_track_titles,
						R.array.Audio476133_track_descriptions,
						R.array.Audio476133_track_types);
				resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModePref();
				resourceExpander.repeatMode = getRepeatModePref();
				resourceExpander.owner = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else
		{
			// Only a fresh start recomputes these flags; after recreation they come from the saved
			// state.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.fromResources(this, R.array.Audio476133_track_types,
						R.array.Audio476133_track_files);
			}
			if (Audio476133_PlaylistManager.isExpanding(this)) startRefreshSpin();
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// Uses theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll position. Closing it by either route clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling removes the dialog and drops the pending item only while a
						// fetch is running.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item stays only when refreshNeeded is set, and a spin requested earlier starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!showShareAction)
		{
			menu.removeItem(R.id.share);
		} else
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshSpin();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the service reference before teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu choices set the modes without a toast. The shuffle choices also go on to the
	 * superclass, because they leave handled false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// This choice only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
			{
				// The list position is saved before the refresh replaces the playlist.
				savePlaybackState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else handled = false;
				break;
			// Prefers the service's own title, skipping the no_track placeholder, and appends the
			// uri of a remote current item. Without a track it falls back to the playlist's
			// current item, and then to the default label.
			case R.id.share:
			{
				String s = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						s = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (s.length() > 0) s += " ";
						s += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) s = buildNowPlayingText(playlist.getCurrentItem());
				if (s.length() == 0) s = getString(R.string.listening_to, AppResources.getLabel(this, defaultTitleId));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(share);
			}
			break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			default:
				handled = false;
		}
		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and the playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each row, with its heading and divider, is shown only for non-empty
	 * text. The description's scroll offset is restored in a post, so it runs after layout. For
	 * the progress dialog, it starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title string.
				if (tv != null) tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams get station info, which is fetched only when hasNewHtml accepts the
				// uri; otherwise the dialog shows at once with the empty info.
				if (item.source.isLive())
				{
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						HtmlFetchTask.ResponseCallback listener = new HtmlFetchTask.ResponseCallback()
						{
							@Override
							public void onResponseReady(ShoutcastInfo info)
							{
								showShoutcastInfo(item, info);
							}

							@Override
							public void onResponseError(int errorCode)
							{
								showShoutcastInfo(item, ShoutcastInfo.empty());
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					} else showShoutcastInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				MediaMetadataTaskCallback listener = new MediaMetadataTaskCallback()
				{
					// The tasks report from their worker thread: the result is handed to onMetadata on
					// the main thread.
					@Override
					public void onMetadataReceived(final String title, final String artist, final String album, final String year, String description)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								onMetadata(new String[]{title, artist, album, year});
							}
						});
					}

					@Override
					public void onIOException(IOException e)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								onMetadata(null);
							}
						});
					}

					// Runs on the main thread. It clears the fetch state, replaces the progress
					// dialog with the info dialog and fills the fields from the item, letting the
					// fetched metadata override them.
					public void onMetadata(String[] metadata)
					{
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						if (metadata != null)
						{
							// A fetched title replaces the item title only when it is non-empty,
							// while artist, album and year are copied even when empty. For
							// example, {"", "Band", null, "2001"} keeps the item title, shows Band
							// and 2001, and hides the album row.
							if ((metadata.length > 0) && (metadata[0] != null) && (metadata[0].length() > 0)) trackInfoTitle = metadata[0];
							if (metadata.length > 1) trackInfoArtist = metadata[1];
							if (metadata.length > 2) trackInfoAlbum = metadata[2];
							if (metadata.length > 3) trackInfoYear = metadata[3];
						}
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Local items are read from the app's assets under the playlist folder when that
				// folder is non-empty, so folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
				// Other items are fetched by uri.
				if (item.isLocal())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = ((folder != null) && !("".equals(folder))) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException ioe)
					{
						ioe.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null) mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showToast(getString(R.string.error_getting_track_info, item.uri));
							}
						});
					}
					return;
				}
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is removed; posting lets onPrepareDialog
			// return before the removal.
			if (mainHandler != null) mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleModePref();
				int subMenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id
					.shuffle_mode_on;
				item = subMenu.findItem(subMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatModePref();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(subMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestStorageAndSetTrack and name the sound type. The
	 * pending request is cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists refresh here. An EXPANDED status re-expands, SAVED reloads the
	 * saved file with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio476133_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylistWithMaxAge(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing. Otherwise the key stays
	 * unset, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded); // For showing/hiding refresh button
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services, registers the three local receivers and redraws the
	 * controls; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// AUDIO SERVICE
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent =
				new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// AUDIO RECEIVER
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// SET RINGTONE RECEIVER
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// PLAYLIST MANAGER RECEIVER
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist on the way out unless the manager is already saving.
		if (playlistExpandable && !Audio476133_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these views forces fresh lookups after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. The text swatch sets the tints, where
	 * -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch)
	{
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarSwatch);
		}
		applyToolbarColors(textSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for both ringtone result actions, and returns without acting on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Takes playlists from the playlist manager's broadcasts. LOADED and EXPANDED replace the
	 * activity's playlist with the manager's current one, apply the stored modes, reconcile it
	 * with the service and redraw; LOADED also saves it back. NOT_LOADED starts an expansion, and
	 * an ERROR_EXPANDING status stops the refresh spin.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean wasPlaying = false;
				// Evaluated against the old playlist, before the replacement below: true when the
				// service has no playlist or one that matches the old playlist.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)))
				{
					wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode playlistMode = getShuffleModePref();
				Playlist playlist = Audio476133_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio476133.this.playlist = playlist;
					Audio476133.this.playlist.repeatMode = repeatMode;
					Audio476133.this.playlist.shuffleMode = playlistMode;
					syncServicePlaylist(Audio476133.this.playlist);
					refreshPlaylistView();
					refreshModeIndicators();
					savePlaylist();
					if (wasPlaying)
					{
						// Hands the new playlist to the service even when syncServicePlaylist
						// returned early because the contents differ.
						audioService.setPlaylist(Audio476133.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerControls();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						startBlink();
					}
				}
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)))
				{
					wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode playlistMode = getShuffleModePref();
				Playlist playlist = Audio476133_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio476133.this.playlist = playlist;
					Audio476133.this.playlist.repeatMode = repeatMode;
					Audio476133.this.playlist.shuffleMode = playlistMode;
					syncServicePlaylist(Audio476133.this.playlist);
					refreshPlaylistView();
					refreshModeIndicators();
					if (wasPlaying)
					{
						audioService.setPlaylist(Audio476133.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpin();
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS");
				if (errorText != null)
				{
					// The status text must be a PlaylistStatus name.
					PlaylistStatus playlistError = PlaylistStatus.valueOf(errorText);
					switch (playlistError)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Has no behaviour and is not registered in this class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is on this playlist. A state change restarts the
	 * cache sync, updates the controls for that state and redraws the rows. Position and text
	 * changes update the seek bar and the title, and an error message replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action))
			{
				startCacheSync();
				String sState = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATE");
				intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name.
				switch (AudioService.PlayerState.valueOf(sState))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						// Stopping blanks the title unless it already shows no_track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder.
				if ((s == null) || (s.length() == 0))
					s = getString(R.string.no_track);
				else
				{
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
					{
						// Stop was pressed, so leave the status text alone
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) s = "";
					}
				}
				setTrackTitle(s);
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
				if (s != null) setTrackTitle(s);
			}
		}
	}

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		// The task keeps a reference to this activity and reads its playlist and services in
		// doInBackground.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Brings each playlist item's cache record in line with the files on disk and with the player.
	 * A kept entry whose file is missing, or whose caching is off, loses its kept flag; a
	 * downloaded entry either becomes kept or falls back to NONE. With the service present, it
	 * also requeues QUEUED items when auto download is on, marks stale PLAYING or STREAMING
	 * entries STOPPED and writes the current item's state. The result tells whether anything
	 * changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio476133 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean dirty = false;
			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isKeepCached();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
				if (audioService != null)
				{
					boolean playing = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, nowPlayingItem is
					// AudioItem.empty(); itemIsNowPlayingItem is acted on only together with
					// playing.
					AudioItem nowPlayingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean itemIsNowPlayingItem = item.isSameTrack(nowPlayingItem);
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem ci = activity.cacheService.getCacheItem(uri);
							if (ci.kept)
							{
								// For example, with caching turned off isDownloaded is false, so a
								// kept entry loses its kept flag even if the file exists.
								boolean isDownloaded = cacheEnabled && activity.isCachedFileAvailable(ci.path);
								if (!isDownloaded)
								{
									activity.cacheService.setKept(uri, false);
									dirty = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isDownloaded = cacheEnabled && activity.isCachedFileAvailable(ci.path);
								if (isDownloaded)
								{
									activity.cacheService.setKept(uri, true);
								} else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								dirty = true;
							}
							CacheItem.CacheState state = ci.state;
							if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.source.isLive()) activity.cacheService.enqueueDownload(item.uri);
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// Clear the status of a playing item that isn't the now playing item
								if (!playing || !itemIsNowPlayingItem)
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						if (playing && itemIsNowPlayingItem)
						{
							CacheItem.CacheState state;
							// Playing while streaming gives STREAMING, playing otherwise gives
							// PLAYING, and paused gives PAUSED. Any other state leaves the record
							// alone and moves on to the next item.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							} else if (audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							} else continue;
							activity.cacheService.setStatus(uri, state);
							dirty = true;
						}
					}
				} else
				{
					// Without the service, only the kept and downloaded flags are reconciled.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem ci = activity.cacheService.getCacheItem(uri);
							if (ci.kept)
							{
								boolean isDownloaded = cacheEnabled && activity.isCachedFileAvailable(ci.path);
								if (isDownloaded) continue;
								activity.cacheService.setKept(uri, false);
							} else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean isDownloaded = cacheEnabled && activity.isCachedFileAvailable(ci.path);
								if (isDownloaded)
								{
									activity.cacheService.setKept(uri, true);
								} else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							dirty = true;
						}
					}
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean saveNeeded)
		{
			// Redraws the rows only for a run that was not cancelled and changed something.
			if (!isCancelled() && saveNeeded)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
