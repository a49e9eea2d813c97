/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar (play/pause,
 * previous/next, seek bar, shuffle and repeat toggles), and drives playback by binding to
 * AudioService and sending it action intents. A second bound service, AudioCacheService, holds
 * per-track download state, which CacheSyncTask checks against the files on disk in the background
 * before refreshing the rows. The playlist is either built at once from resource arrays, or
 * loaded, expanded and saved as JSON by Audio476146_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. Row context menus set a track as ringtone,
 * notification or alarm sound after a write-settings step and then a storage-permission step,
 * share it, or fetch its metadata into a dialog. Services and receivers are bound and registered
 * in onStart and released in onStop, while dialog and refresh state is carried across recreation
 * in the saved-instance bundle.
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
import android.content.res.AssetManager;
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
 * Implements the click, row-click and row context-menu listener interfaces itself, so onCreate and
 * refreshList can pass this one object wherever a listener is needed.
 */
public class Audio476146 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Request codes; the permission codes double as the context menu group ids

	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	/**
	 * Groups 1 to 3 map to the setSound ringtone types 1, 2 and 4 (ringtone, notification, alarm),
	 * both in onRequestPermissionsResult and in the already-granted branch of
	 * requestPermissionAndSetSound.
	 */
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATIONS = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARMS = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult checks for it to resume the pending set-sound request.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	// Dialog ids

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while metadata is fetched; preparing it in onPrepareDialog is what
	 * starts the fetch for gettingTrackInfo.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Member variables

	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayFirst; // Whether to autoplay first track when the list comes up.
	/**
	 * Set when the refresh animation is asked for before refreshItem exists; onCreateOptionsMenu
	 * starts the animation once the menu item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
	 * playlists that need expanding.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager instead of built at once; it also makes onStop save the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppResources.resolveDefault, and it is
	 * passed to AppResources.getLabel for the fallback share text.
	 */
	int appColor = -1;
	/**
	 * Menu group (1 to 3) of a set-sound request waiting on a permission dialog or the settings
	 * screen; -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position paired with permissionRequestCode; both are reset to -1 after every grant,
	 * refusal or cancel.
	 */
	private int pendingTrackIndex = -1;

	// Views

	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime and toggled on and off by the blink timer while playback
	 * is paused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in onStop and after playTrack, so the next setTrackTitle looks the view up again and
	 * updateControls treats the title as not yet shown.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Player data

	private Playlist playlist; // Current playlist
	private int autoPlayTrack = -1; // Track to auto-play once the service is bound, or -1
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Broadcast support

	private LocalBroadcastManager broadcastManager;
	private Toast toast = null; // Used when displaying periodic messages
	private int toolbarColor;
	/**
	 * Placeholder tint until applyTheme sets it from the toolbar theme or the swatch text colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Receivers

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Service support

	private boolean serviceBound = false;
	/**
	 * Set when a bind to AudioService has been requested; onStart binds only when this and
	 * serviceBound are both false, so restarts do not stack bindings.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in playerConnection; null until the first connection and again after
	 * onDestroy, which is why nearly every use is null-checked.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Only set true by cacheConnection on connect, so onStart requests the cache bind on every
	 * start until a connection arrives.
	 */
	private boolean cacheBound;
	private CacheHelper cacheHelper;

	// Async tasks & runnables

	private CacheSyncTask cacheSyncTask; // Handles checking cache state for files and updating UI
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the main thread,
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private Runnable progressRunnable = new Runnable() // Updates the progress bar and playback position
	{
		@Override
		public void run()
		{
			// Returning here also ends the self-scheduling chain, since the repost further down is
			// skipped.
			if ( audioService == null )
			{
				return;
			}

			if ( seekBar != null )
			{
				final int position = audioService.getPosition();
				// -1 means the service has no position; ProgressBar clamps the negative progress
				// to its minimum and the label falls back to 0:00.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTime( "0:00" );
				}

				// Reposts itself every 1000 ms only while playing, so the chain stops on pause or
				// stop; updateControls posts it again when playback resumes.
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	};

	// Ringtone context menu options

	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;

	// Track info

	int trackInfoScrollY;
	/**
	 * The track info fields feed onPrepareDialog for the info dialog and are written to and read
	 * back from the saved-instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; cleared by its OK button or by cancel, and a restored
	 * true value makes onCreate load the playlist file with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata fetch is running; saved as a parcelable, so a fetch cut short by
	 * recreation is seen by onCreate and also forces the max age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live item whose uri equals this skips the HTML fetch and shows its
	 * plain info. Saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	// View references

	private View trackInfoView;

	// Optional share action in app bar

	private boolean shareMenuVisible = true;

	/**
	 * Display rotation read once in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	// UI prefs

	private String statusText;
	/**
	 * Phase of the blink: the next tick shows the current-time label when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Drives the paused-state blink; startBlink and stopBlink start and stop it, and stopBlink
	 * leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				// Applies the current phase and then flips it, so successive ticks alternate
				// shown, hidden, shown.
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Wires the controls, restores saved state, decides whether to auto-play, and either builds
	 * the playlist at once or asks the playlist manager for it. Services are not bound yet
	 * (onStart binds them), so any auto-play waits for playerConnection.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio476146_activity_title );

		// Inflate the controls included in audio main

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		// The stub exists only in layouts that include the music controls; a missing stub leaves
		// the bar out without failing.
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID ); // Don't collide
			View inflated = stub.inflate();

			if ( inflated == null )
			{
				stub.setVisibility( View.GONE ); // Didn't work? Make it gone
			}
		}

		// The button fields are still null on a fresh create; setPlayingButtons also looks them up
		// lazily, so both paths share the same cached views.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton scanButton = (ImageButton) findViewById( R.id.prev );
		if ( scanButton != null )
		{
			scanButton.setOnClickListener( this );
		}

		scanButton = (ImageButton) findViewById( R.id.next );
		if ( scanButton != null )
		{
			scanButton.setOnClickListener( this );
		}

		ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			shuffle.setOnClickListener( this );
		}

		ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			repeat.setOnClickListener( this );
		}

		// The layout must provide R.id.recycler; there is no null check here, and later code
		// dereferences recyclerView directly.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 is the unset marker, so a colour already set before onCreate is kept.
		if ( appColor == -1 )
		{
			appColor = AppResources.resolveDefault( this );
		}

		// See if we are retaining instance

		boolean showedTrackInfo = false;

		if ( savedInstanceState != null )
		{
			// Restores what onSaveInstanceState wrote; the keys must match the put calls there
			// exactly.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackInfo = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A non-null GettingTrackInfo means a metadata fetch was cut short by recreation; this
			// flag later forces a fresh playlist load.
			showedTrackInfo = gettingTrackInfo != null;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );

			// Puts back the last title text without waiting for the service to rebroadcast it.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// The refresh flags are restored here; when the manager is already busy loading, the
			// else branch further down keeps these values instead of recomputing them.
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// Determine whether we are launching to play a track or resuming.

		boolean fromNotification = false;
		final Intent intent = getIntent();

		if ( intent != null )
		{
			// Honoured only on a fresh launch; after recreation it is forced to -1 so a rotation
			// does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// Auto-play of the first track applies only to a fresh launch that did not come from the
		// playback notification.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// Refresh the list's contents

		if ( !Audio476146_PlaylistManager.isLoading( this ) )
		{
			// Returns whether the track types and files resource arrays describe a list that needs
			// expanding; a fixed list is built in the else branch.
			playlistExpandable = Playlist.fromResources( this, R.array.Audio476146_track_types, R.array.Audio476146_track_files );

			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Example: with the info dialog open or a fetch cut short, maxAge is 0; otherwise
				// it is 86400000 ms, one day.
				final long maxAge = showingTrackInfo || showedTrackInfo ? 0 : 86400000; // One day
				loadPlaylistFile( maxAge );
			}
			else
			{
				// This is a fixed list that does not need expanding, so
				// populate it now.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				// Same key that expandPlaylist uses, so both paths build the same identity of
				// playlist.
				expander.playlistKey = "Audio476146/playlist_906522_714185_476146";

				Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Audio476146_track_files, R.array.Audio476146_track_titles, R.array.Audio476146_track_descriptions, R.array.Audio476146_track_types );
				// Modes come from the stored preferences, so the fixed list starts with the user's
				// last shuffle and repeat choice.
				resourceExpander.mode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.owner = getClass().getName();
				playlist = resourceExpander.build();

				// Attaches the adapter now; audioService is still null here, so refreshList skips
				// its auto-play block and playerConnection performs it later.
				refreshList();
			}
		}
		else
		{
			// Service is already busy loading or expanding the playlist

			if ( savedInstanceState == null )
			{
				// Only a fresh launch recomputes these; after recreation the values restored from
				// the bundle stand.
				playlistExpandable = Playlist.fromResources( this, R.array.Audio476146_track_types, R.array.Audio476146_track_files );
				needRefreshAction = playlistExpandable;
			}

			// refreshItem is usually null this early, so startRefreshAnimation only records
			// startProgressWhenReady for onCreateOptionsMenu to act on.
			if ( Audio476146_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Volume control

		setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );

		// Ad

		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Display

		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			// Stored in the rotation field.
			rotation = display.getRotation();
		}

		// -1 tells applyTheme to read the active colour from the toolbar theme attribute instead
		// of using a passed colour.
		applyTheme( -1 );
	}

	/**
	 * Loads into the same content ad layout as onCreate does.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that a configuration change is in progress; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout for the base class; the music_controls stub and recycler must exist
		// in it.
		setContentView(

				R.layout.audio_main

		);
	}

	/**
	 * Writes every key that onCreate reads back, so keys added here must be read there with the
	 * same name.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Only stored when a fetch is in progress; its presence alone is what onCreate tests.
		if ( gettingTrackInfo != null )
		{
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
		}

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The live scroll offset of the description is read only while the dialog is showing;
		// otherwise no key is written and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		// Saves the refresh and expandability flags so a recreation during loading keeps the
		// refresh item and its animation.
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	// ====================================================================================================
	// UI SUPPORT

	@Override
	protected void onStart()
	{
		// Binds both services and registers three local receivers; onStop undoes each step, and
		// the null checks keep a second onStart without an onStop from registering twice.
		super.onStart();

		// Read on every start, so a changed preference applies on return to the screen.
		playerType = PodcastPreferences.getPlayerType( this );

		// Ensure our service is running

		if ( !serviceBound && !serviceBinding )
		{
			// Marks the bind as requested so a repeated onStart does not issue a second bind
			// before the connection arrives.
			serviceBinding = true;

			// Bind the audio service

			final Intent serviceIntent = new Intent( "com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class );
			// The start intent carries player type 0 and the START action; BIND_AUTO_CREATE
			// creates the service if it is not running.
			serviceIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Requested on every start until cacheConnection reports a connection, since only the
		// connection sets cacheBound.
		if ( !cacheBound )
		{
			bindService( new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		// Listen for media player state messages

		if ( audioServiceReceiver == null )
		{
			// Five playback broadcasts; AudioServiceReceiver ignores all of them unless the
			// service holds this activity's playlist.
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// Listen for ringtone setting state messages

		if ( setRingtoneReceiver == null )
		{
			// Success and error results from SetRingtoneService.
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		// Listen for playlist load and save messages

		if ( playlistManagerReceiver == null )
		{
			// The action prefix must match what Audio476146_PlaylistManager broadcasts, or load,
			// expand and error results never reach this screen.
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// The service is usually not connected yet, so this shows the idle state; playerConnection
		// calls it again once bound.
		updateControls();
	}

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync()
	{
		// Cancelling with interruption means the old task gets onCancelled instead of
		// onPostExecute, so a stale result never refreshes the list.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
		}
		cacheSyncTask = new CacheSyncTask();
		// Set before execute because doInBackground reads all its state through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Checks each tracked cache entry against the files on disk and against the player's current
	 * track, then returns a Boolean telling onPostExecute whether the row icons need redrawing.
	 * Its work runs off the main thread and reads the activity's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio476146 activity;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Returns Boolean true when any cache entry's status or kept flag was changed during the
		 * pass.
		 */
		@Override
		protected Object doInBackground( Object[] params )
		{
			// Taken into locals once, so the pass works on one playlist and one service even if
			// the activity swaps them meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			// Nothing can be checked without both a playlist and a bound cache service, so the
			// pass reports no change.
			if ( playlist == null || activity.cacheService == null )
			{
				if ( activity.playlist != null )
				{
					AudioCacheService service = activity.cacheService;
				}

				return new Boolean( changed );
			}

			// Make sure our kept (cached) items still have valid files. If we are no longer caching,
			// set kept items to CACHED instead.

			final boolean cacheEnabled = CacheSettings.isKeepCached();
			// Queued downloads are only started again when the auto-download setting is on.
			final boolean downloadEnabled = CacheSettings.isAutoDownload();

			String location;

			if ( audioService != null )
			{
				// When the service holds another list, isCurrentItem is never used alone: every
				// later check pairs it with isCurrentPlaylist.
				boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
				AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

				final int size = playlist.size();
				CacheItem cacheItem;
				CacheItem.CacheState state;

				// The cancel check runs each iteration, so startCacheSync or onStop can stop a
				// long pass part way.
				for ( int i = 0 ; i < size && !isCancelled() ; ++i )
				{
					AudioItem item = playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}

					location = item.uri;
					boolean isCurrentItem = item.isSameTrack( currentItem );

					// Untracked items have no cache entry and only get the current-track status
					// below.
					if ( activity.cacheService.isTracked( location ) )
					{
						cacheItem = activity.cacheService.getCacheItem( location );

						// A kept entry stays kept only while caching is enabled and its file
						// exists; example: with caching off, every kept entry is unkept and the
						// pass reports a change.
						if ( cacheItem.kept )
						{
							boolean exists = false;

							// A null or empty path means no file was ever stored, so exists stays
							// false.
							if ( cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 )
							{
								// Does the cache file exist?

								File cacheFile = new File( activity.cacheService.getCachePath( cacheItem.path ) );
								exists = cacheFile.exists();
							}

							// Dropping the kept flag makes the row stop showing the file as
							// available offline.
							if ( !exists )
							{
								activity.cacheService.setKept( location, false );
								changed = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
						{
							// Could be marked cached but no longer exist

							boolean exists = false;

							if ( cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 )
							{
								// Does the cache file exist?

								File cacheFile = new File( activity.cacheService.getCachePath( cacheItem.path ) );
								exists = cacheFile.exists();
							}

							// A downloaded entry whose file is present is promoted to kept; a
							// missing file resets it to NONE. Either way the row changes, so
							// changed is set.
							if ( exists )
							{
								activity.cacheService.setKept( location, true );
							}
							else
							{
								activity.cacheService.setStatus( location, CacheItem.CacheState.NONE );
							}

							changed = true;
						}

						state = cacheItem.state; // In case item changed

						// A queued entry is resumed only for a downloadable, non-live item while
						// auto-download is on.
						if ( downloadEnabled && state == CacheItem.CacheState.QUEUED )
						{
							if ( item.isDownloadable() && !item.source.isLive() )
							{
								activity.cacheService.enqueueDownload( item.uri );
							}
						}
						else if ( state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING )
						{
							// A row still marked playing or streaming that is not the service's
							// current track is set to STOPPED, clearing stale indicators.
							if ( !isCurrentPlaylist || !isCurrentItem )
							{
								activity.cacheService.setStatus( location, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}
					}

					// The current track always gets the service's live status, so while audio
					// plays every pass reports a change and refreshes the rows.
					if ( isCurrentPlaylist && isCurrentItem )
					{
						// Make sure we show the correct state for the currently playing track

						if ( audioService.isPlaying() )
						{
							// Streaming and playing from a local or cached file get different
							// statuses.
							if ( audioService.isStreaming() )
							{
								activity.cacheService.setStatus( location, CacheItem.CacheState.STREAMING );
							}
							else
							{
								activity.cacheService.setStatus( location, CacheItem.CacheState.PLAYING );
							}

							changed = true;
						}
						else if ( audioService.isPaused() )
						{
							activity.cacheService.setStatus( location, CacheItem.CacheState.PAUSED );
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without a player only the file checks run; queued downloads and playing statuses
				// are left alone.
				final int size = playlist.size();
				CacheItem cacheItem;

				for ( int i = 0 ; i < size && !isCancelled() ; ++i )
				{
					AudioItem item = playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}

					location = item.uri;

					if ( !activity.cacheService.isTracked( location ) )
					{
						continue;
					}

					cacheItem = activity.cacheService.getCacheItem( location );

					if ( cacheItem.kept )
					{
						boolean exists = false;

						if ( cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 )
						{
							// Does the cache file exist?

							File cacheFile = new File( activity.cacheService.getCachePath( cacheItem.path ) );
							exists = cacheFile.exists();
						}

						if ( !exists )
						{
							activity.cacheService.setKept( location, false );
							changed = true;
						}
					}
					else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
					{
						// Could be marked cached but no longer exist

						boolean exists = false;

						if ( cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 )
						{
							// Does the cache file exist?

							File cacheFile = new File( activity.cacheService.getCachePath( cacheItem.path ) );
							exists = cacheFile.exists();
						}

						if ( exists )
						{
							activity.cacheService.setKept( location, true );
						}
						else
						{
							activity.cacheService.setStatus( location, CacheItem.CacheState.NONE );
						}

						changed = true;
					}
				}
			}

			return new Boolean( changed );
		}

		/**
		 * Runs on the main thread; the adapter is only notified when the pass changed something.
		 */
		@Override
		protected void onPostExecute( Object param )
		{
			Boolean changed = (Boolean) param;

			if ( !isCancelled() )
			{
				if ( changed )
				{
					// Refresh status icons

					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Saves the playlist before unbinding so the manager gets the current list, then stops the
		// sync, unbinds both services and unregisters all three receivers.
		super.onStop();

		// Skipped while a save is already running, which keeps two saves from overlapping.
		if ( playlistExpandable && !Audio476146_PlaylistManager.isSaving( this ) )
		{
			savePlaylistFile();
		}

		// Stop updating cache status

		if ( cacheSyncTask != null )
		{
			// Cancelled and dropped so no pass touches the cache service after it is unbound.
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind the audio service

		if ( serviceBound )
		{
			// Both binding flags are cleared so the next onStart binds again.
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// cacheService keeps its reference after the unbind; only the flag is cleared.
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		// Unsubscribe from broadcasts

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Nulled so the next start looks the views up again, as updateControls and setTrackTitle
		// expect.
		titleView = null;
		seekBar = null;
		// Also clears the pending-animation flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and the player state on every pause, so it is saved even if
		// the activity is then destroyed.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		// Only expandable lists are refreshed on return, according to the manager's last status.
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.resume();

			// EXPANDED re-runs the expansion; SAVED reloads the saved file with a one-day max age.
			// Any other status does nothing here.
			final PlaylistStatus status = Audio476146_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylistFile( 86400000 ); // One day
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running so it does not outlive the activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		// With the service reference gone, a late progress tick returns at its null check.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// The request code is the menu group; example: group 3 (alarm) calls setSound with type 4.
		// An empty grantResults array counts as a refusal.
		switch ( requestCode )
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingTrackIndex, 1 ); // Ringtone
				}

				break;
			}

			case PERMISSIONS_REQUEST_SET_NOTIFICATIONS:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingTrackIndex, 2 ); // Notification sound
				}

				break;
			}

			case PERMISSIONS_REQUEST_SET_ALARMS:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingTrackIndex, 4 ); // Alarm sound
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		// Pending state is cleared after every result, including codes handled by the superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from the write-settings screen: the capability is checked again instead of
		// trusting resultCode.
		if ( requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS )
		{
			// If still allowed and a request is pending, it moves on to the storage-permission
			// step with the saved group and track.
			if ( canWriteSettings() )
			{
				if ( permissionRequestCode != -1 && pendingTrackIndex != -1 )
				{
					requestPermissionAndSetSound( permissionRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				// Without write-settings access the request is dropped.
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// -1 means no swatch colour; the control bar background then stays as it is, but the theme
		// is still reapplied.
		if ( color != -1 )
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarColor );
			}
		}

		// textColor may itself be -1, in which case applyTheme reads the colour from the toolbar
		// theme.
		applyTheme( textColor );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		// Managed dialogs: these are built once per id, and onPrepareDialog fills them each time
		// before they show.
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
			}

			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds it afresh.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							gettingTrackInfo = null;
							// Only done when a task is still stored; a finished task has already
							// removed the dialog.
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					}
				} );

				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog( id );
			}
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// Fills the info dialog from the trackInfo fields, or starts the metadata fetch when the
		// progress dialog is being prepared.
		super.onPrepareDialog( id, dialog );

		// The info dialog is filled only while showingTrackInfo is set; each optional section
		// shows its heading, divider and text only when its value is non-empty, otherwise all
		// three are GONE.
		if ( id == DIALOG_TRACK_INFO )
		{
			if ( showingTrackInfo )
			{
				if ( trackInfoView != null )
				{
					// An empty title falls back to the track_has_no_title string.
					TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( titleTextView != null )
					{
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							titleTextView.setText( trackInfoTitle );
						}
						else
						{
							titleTextView.setText( getString( R.string.track_has_no_title ) );
						}
					}

					// Artist section.
					View heading = trackInfoView.findViewById( R.id.artist_heading );
					View line = trackInfoView.findViewById( R.id.artist_line );
					TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );

					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}

						if ( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}

						if ( artistTextView != null )
						{
							artistTextView.setText( trackInfoArtist );
							artistTextView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
						{
							heading.setVisibility( View.GONE );
						}

						if ( line != null )
						{
							line.setVisibility( View.GONE );
						}

						if ( artistTextView != null )
						{
							artistTextView.setVisibility( View.GONE );
						}
					}

					// Album section, same visibility rule as the artist.
					heading = trackInfoView.findViewById( R.id.album_heading );
					line = trackInfoView.findViewById( R.id.album_line );
					TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );

					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}

						if ( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}

						if ( albumTextView != null )
						{
							albumTextView.setText( trackInfoAlbum );
							albumTextView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
						{
							heading.setVisibility( View.GONE );
						}

						if ( line != null )
						{
							line.setVisibility( View.GONE );
						}

						if ( albumTextView != null )
						{
							albumTextView.setVisibility( View.GONE );
						}
					}

					// Year section, same visibility rule.
					heading = trackInfoView.findViewById( R.id.year_heading );
					line = trackInfoView.findViewById( R.id.year_line );
					TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );

					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}

						if ( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}

						if ( yearTextView != null )
						{
							yearTextView.setText( trackInfoYear );
							yearTextView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
						{
							heading.setVisibility( View.GONE );
						}

						if ( line != null )
						{
							line.setVisibility( View.GONE );
						}

						if ( yearTextView != null )
						{
							yearTextView.setVisibility( View.GONE );
						}
					}

					// Station section, filled by setShoutcastTrackInfo and always empty for
					// non-live tracks.
					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					line = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}

						if ( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}

						if ( shoutcastTextView != null )
						{
							shoutcastTextView.setText( trackInfoShoutcast );
							shoutcastTextView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
						{
							heading.setVisibility( View.GONE );
						}

						if ( line != null )
						{
							line.setVisibility( View.GONE );
						}

						if ( shoutcastTextView != null )
						{
							shoutcastTextView.setVisibility( View.GONE );
						}
					}

					// Description section; the description also restores its scroll offset.
					heading = trackInfoView.findViewById( R.id.description_heading );
					line = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );

					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}

						if ( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}

						if ( descriptionTextView != null )
						{
							descriptionTextView.setText( trackInfoDescription );
							descriptionTextView.setVisibility( View.VISIBLE );

							// Restore the description scroll position

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// Posted so the scroll runs after layout, when the text's height
								// is known; scrolling straight away would have nothing to scroll.
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( heading != null )
						{
							heading.setVisibility( View.GONE );
						}

						if ( line != null )
						{
							line.setVisibility( View.GONE );
						}

						if ( descriptionTextView != null )
						{
							descriptionTextView.setVisibility( View.GONE );
						}
					}
				}
			}
		}
		else if ( id == DIALOG_GET_TRACK_INFO )
		{
			// Preparing the progress dialog starts the fetch for the item set by
			// onContextItemSelected or restored from the bundle.
			final AudioItem item = gettingTrackInfo;
			if ( item != null )
			{
				// Live sources ask for a station status page instead of file metadata.
				if ( item.source.isLive() )
				{
					// A uri equal to lastBadHtml skips the network and falls through to the plain
					// info below.
					if ( isNewHtml( item.uri ) )
					{
						gettingTrackInfo = item;
						// Each path clears trackInfoTask and gettingTrackInfo before posting, so a
						// later onSaveInstanceState does not record a finished fetch.
						final HtmlFetchTask.ResponseCallback shoutcastInfoListener = new HtmlFetchTask.ResponseCallback()
						{
							public void onCancelled()
							{
								trackInfoTask = null;
								gettingTrackInfo = null;
								if ( handler != null )
								{
									handler.post( new Runnable()
									{
										public void run()
										{
											removeDialog( DIALOG_GET_TRACK_INFO );
										}
									} );
								}
							}

							// An error is treated as an empty response, so the dialog still opens
							// with the item's own info.
							public void onResponseError( int errorCode ) { onResponseReady( null ); }

							public void onResponseReady( final ShoutcastInfo info )
							{
								trackInfoTask = null;
								gettingTrackInfo = null;

								if ( handler != null )
								{
									// UI work is posted to the main thread through the handler.
									handler.post( new Runnable()
									{
										public void run()
										{
											removeDialog( DIALOG_GET_TRACK_INFO );

											boolean error = true;

											if ( info != null )
											{
												// Parse the html

												ShoutcastInfo shoutcastInfo = info;

												// Compared by reference with ShoutcastInfo.empty();
												// only a different object is parsed into the station
												// section.
												if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
												{
													showTrackInfo( item, shoutcastInfo );
													error = false;
												}
											}

											// Falls back to the title and description only.
											if ( error )
											{
												// Show raw info

												showTrackInfo( item, ShoutcastInfo.empty() );
											}
										}
									} );
								}
							}
						};

						HtmlFetchTask fetchTask = new HtmlFetchTask( shoutcastInfoListener );
						trackInfoTask = fetchTask; // Need to store in member field for cancel gesture
						fetchTask.execute( new String[]{ item.uri } );
						return;
					}

					// Known bad page: shows the item's own info without fetching.
					showTrackInfo( item, ShoutcastInfo.empty() );
					return;
				}

				// Non-live items fetch file metadata, either from the app's assets or from the
				// uri.
				gettingTrackInfo = item;

				// Will be called when details have been retrieved

				final MediaMetadataTaskCallback metaListener = new MediaMetadataTaskCallback()
				{
					public void onCancelled()
					{
						trackInfoTask = null;
						gettingTrackInfo = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								public void run()
								{
									removeDialog( DIALOG_GET_TRACK_INFO );
								}
							} );
						}
					}

					// An IOException is mapped to all-null metadata, so the dialog still shows the
					// item's title and description.
					public void onIOException( IOException e ) { onMetadataReceived( null, null, null, null, null ); }

					public void onMetadataReceived( final String title, final String artist, final String album, final String year, final String description )
					{
						trackInfoTask = null;
						gettingTrackInfo = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								public void run()
								{
									removeDialog( DIALOG_GET_TRACK_INFO );
									// Example: item title "Intro" and metadata title "Live" give
									// "Intro", a line separator, then "Live"; an empty item title
									// gives just "Live".
									final String lineSep = System.getProperty( "line.separator" );

									String text = "";

									if ( item.title != null && item.title.length() > 0 )
									{
										text = item.title;
									}

									if ( title != null && title.length() > 0 )
									{
										if ( text.length() > 0 )
										{
											text += lineSep;
										}

										text += title;
									}

									trackInfoTitle = text;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									// An empty station string hides that section for file tracks.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0; // Initial position of description scroll view
									showingTrackInfo = true;

									showDialog( DIALOG_TRACK_INFO );
								}
							} );
						}
					}
				};

				// Local items are read from the APK assets, not from storage.
				if ( item.isLocal() )
				{
					// Do async metadata fetch from assets directory

					AssetFileDescriptor afd = null;
					String uri;
					AssetMetadataTask task = new AssetMetadataTask( metaListener );
					trackInfoTask = task; // Need to store in member field for cancel gesture

					try
					{
						uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "tones" and uri "a.mp3" open "tones/a.mp3"; a null or
						// empty folder uses the uri as is.
						if ( folder != null && !( "".equals( folder ) ) )
						{
							uri = folder + "/" + uri;
						}

						AssetManager assets = getAssets();
						// openFd throws IOException for a missing asset or one it cannot open as a
						// descriptor; the catch below then shows plain info.
						afd = assets.openFd( uri );
						task.execute( new AssetFileDescriptor[]{ afd } );
					}
					catch ( IOException e )
					{
						e.printStackTrace();

						// The task never started, so the fetch state is cleared here before the
						// fallback dialog is posted.
						trackInfoTask = null;
						gettingTrackInfo = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								public void run()
								{
									String text = "";

									if ( item.title != null && item.title.length() > 0 )
									{
										text = item.title;
									}

									trackInfoTitle = text;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0; // Initial position of description scroll view
									showingTrackInfo = true;

									showDialog( DIALOG_TRACK_INFO );
								}
							} );
						}
					}
				}
				else
				{
					// URL may be an Internet media file or local file
					// Do async metadata fetch from target

					RemoteMetadataTask task = new RemoteMetadataTask( metaListener );
					trackInfoTask = task; // Need to store in member field for cancel gesture
					// A remote or non-asset uri is fetched by RemoteMetadataTask with the same
					// callbacks.
					task.execute( new String[]{ item.uri } );
				}
			}
			else
			{
				// No item to fetch for, for example after a cancel: the progress dialog is just
				// removed.
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						public void run()
						{
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					} );
				}
			}
		}
	}

	// ====================================================================================================
	// OPTIONS MENU

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Rebuilds the menu from its resource each time and trims items according to this screen's
		// state.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// When shown, the share item is pinned to the app bar with its own icon; otherwise it is
		// removed.
		if ( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}

			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item exists only for expandable lists; refreshItem is kept so the animation
		// helpers can reach it later.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );

			// Starts an animation requested before the menu existed.
			if ( startProgressWhenReady )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );

	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Ticks the submenu entries from the stored preferences each time the menu opens, so they
		// match changes made with the bar buttons.
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL ticks the "on" entry.
				int checkMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem checkItem = subMenu.findItem( checkMenuItemId );
				if ( checkItem != null )
				{
					checkItem.setChecked( true );
				}
			}
		}

		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkMenuItemId = R.id.repeat_mode_off;

				// Starts from repeat off, so a mode without a case still ticks one entry.
				switch ( repeatMode )
				{
					case ALL_TRACKS: // Repeat mode: all items
					{
						checkMenuItemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						checkMenuItemId = R.id.repeat_mode_single;
						break;
					}

					case OFF:
					{
						checkMenuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkItem = subMenu.findItem( checkMenuItemId );
				if ( checkItem != null )
				{
					checkItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Tracks whether this screen consumed the item; unconsumed items go to the superclass
		// below.
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.stop:
			{
				handled = true;

				// Stop is sent as an intent to the service, not as a direct call.
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}

				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;
				// This entry only shows the no_current_track message.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position first, then re-expands the playlist through the
				// manager and starts the refresh animation.
				savePosition();
				expandPlaylist();

				getEventAction();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				String message = "";

				// Share text prefers the service's current track; example: title "Song" on a
				// remote item gives listening_to("Song") followed by a space and the uri.
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getTrackTitle();
					// The no_track placeholder is not shared as a title.
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
					{
						message = getString( R.string.listening_to, trackTitle );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( message.length() > 0 )
						{
							message = message + " ";
						}

						message = message + currentItem.uri;
					}

				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// Without a service track, shares the playlist's current item as formatted by
					// getNowPlayingText.
					message = getNowPlayingText( playlist.getCurrentItem() );
				}

				// If there is no message, substitute the default title

				if ( message.length() == 0 )
				{
					// Last resort: the app's label inside the listening_to text.
					message = getString( R.string.listening_to, AppResources.getLabel( this, appColor ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, message );
				startActivity( intent );

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Repeat changes apply only with a playlist loaded; otherwise handled stays false
				// and the superclass decides.
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}

				break;
			}

		}

		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio476146_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// ====================================================================================================
	// CONTEXT MENU

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, final int position )
	{
		// Each entry's item id is the row position and its group id the action, which
		// onContextItemSelected decodes; nothing is added for an invalid position.
		if ( playlist != null )
		{
			if ( playlist.isValidIndex( position ) )
			{
				final AudioItem item = playlist.getItem( position );
				if ( item != null )
				{
					menu.setHeaderTitle( item.title );
					// Track info (group 6) is offered only when the row has an item.
					menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
				}
				else
				{
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}

				// The ringtone entry is hidden on devices without a phone.
				if ( contextRingtoneEnabled && hasPhone() )
				{
					menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
				}

				if ( contextNotificationEnabled )
				{
					menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
				}

				if ( contextAlarmEnabled )
				{
					menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
				}

				if ( contextShareEnabled )
				{
					menu.add( 4, position, 0, R.string.audio_context_menu_share );
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem item )
	{
		// The item id is the row position; -1 is not one of this menu's items and goes to the
		// superclass.
		int selectedTrack = item.getItemId();
		if ( selectedTrack == -1 )
		{
			return super.onContextItemSelected( item );
		}

		boolean logEvent = false;

		switch ( item.getGroupId() )
		{
			case 1: // Ringtone
			{
				if ( contextRingtoneEnabled )
				{
					// Set-sound runs in two steps: write-settings access first, then storage
					// permission, with group and track carried in fields between them.
					if ( canWriteSettings() )
					{
						requestPermissionAndSetSound( 1, selectedTrack );
					}
					else
					{
						requestWriteSettings( 1, selectedTrack );
					}
				}

				break;
			}

			case 2: // Notification sound
			{
				if ( contextNotificationEnabled )
				{
					if ( canWriteSettings() )
					{
						requestPermissionAndSetSound( 2, selectedTrack );
					}
					else
					{
						requestWriteSettings( 2, selectedTrack );
					}
				}

				break;
			}

			case 3: // Alarm sound
			{
				if ( contextAlarmEnabled )
				{
					if ( canWriteSettings() )
					{
						requestPermissionAndSetSound( 3, selectedTrack );
					}
					else
					{
						requestWriteSettings( 3, selectedTrack );
					}
				}

				break;
			}

			case 4: // Share track
			{
				if ( contextShareEnabled )
				{
					// Stays null when there is no item, so no chooser is started after the error
					// toast.
					Intent sendIntent = null;

					if ( playlist != null )
					{
						AudioItem currentItem = playlist.getItem( selectedTrack );
						if ( currentItem != null )
						{
							String message = getNowPlayingText( currentItem );
							// Falls back to the app label when the formatted text is empty.
							if ( message.length() == 0 )
							{
								message = getString( R.string.listening_to, AppResources.getLabel( this, appColor ) );
							}

							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, message );
						}
						else
						{
							int error = R.string.error_could_not_get_selected_item;
							Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						int error = R.string.error_no_playlist;
						Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
					}

					if ( sendIntent != null )
					{
						startActivity( sendIntent );
					}
				}

				break;
			}

			case 6: // Show track info
			{
				if ( playlist != null )
				{
					AudioItem currentItem = playlist.getItem( selectedTrack );
					if ( currentItem != null )
					{
						currentItem.source.isLive();
						// Storing the item before showDialog lets onPrepareDialog find it and
						// start the fetch.
						gettingTrackInfo = currentItem;
						showDialog( DIALOG_GET_TRACK_INFO );
					}
				}

				break;
			}

			case 11: // Download & Play
			{
				if ( playlist != null )
				{
					AudioItem currentItem = playlist.getItem( selectedTrack );
					if ( currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive() )
					{
						// Build a pending intent to play this track once it has been downloaded

						int requestCode = IdGenerator.next();
						// Each PendingIntent gets a fresh request code from IdGenerator: with
						// flags 0, a matching earlier PendingIntent would be returned with its old
						// extras, so a second download would play the first track.
						Playlist p = playlist;
						String title = currentItem.title;

						Intent playIntent = new Intent( "com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", selectedTrack );
						playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 );

						if ( p != null )
						{
							playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", p.id );
						}

						playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476146_PlaylistManager.getActionPrefix() );

						if ( title != null && !title.isEmpty() )
						{
							playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title );
						}

						Intent loadIntent = Audio476146_PlaylistManager.buildLoadIntent( this, "Audio476146_playlist.json" );
						playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

						// The play intent carries the track index, playlist id, manager prefix,
						// optional title, and a PendingIntent that loads the saved playlist JSON,
						// so the service can play the track after the download completes.
						PendingIntent intent = PendingIntent.getService( this, requestCode, playIntent, 0 );

						if ( intent != null )
						{
							// Uses the bound cache service when available; otherwise starts the
							// service with a DOWNLOAD intent carrying the same uri and autoplay
							// intent.
							if ( cacheService != null )
							{
								cacheService.download( currentItem.uri, false, true, intent );
							}
							else
							{
								Intent downloadIntent = new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", currentItem.uri );
								downloadIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", intent );
								startService( downloadIntent );
							}

							logEvent = true;
						}
						else
						{
							int messageId = R.string.error_unable_to_start_audio_service;
							Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
						}
					}
				}

				break;
			}

			case 12: // Download
			{
				if ( playlist != null )
				{
					AudioItem currentItem = playlist.getItem( selectedTrack );
					// Live and non-downloadable items are ignored without a message.
					if ( currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive() )
					{
						String uri = currentItem.uri;

						// Bound: queues directly; unbound: starts the service with autoplay off.
						if ( cacheService != null )
						{
							cacheService.enqueueDownload( uri );
						}
						else
						{
							Intent downloadIntent = new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", uri );
							downloadIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
					}
				}

				break;
			}

			case 13: // Cancel download
			{
				// Cancelling needs the bound cache service; without it this does nothing.
				if ( playlist != null && cacheService != null )
				{
					AudioItem currentItem = playlist.getItem( selectedTrack );
					if ( currentItem != null )
					{
						cacheService.cancelDownload( currentItem.uri );
					}
				}

				break;
			}

			case 14: // Skip to track
			{
				// Skip and play both go through playTrack, which also hands the playlist to the
				// service.
				playTrack( selectedTrack );
				logEvent = true;
				break;
			}

			case 15: // Play track
			{
				playTrack( selectedTrack );
				logEvent = true;
				break;
			}

			case 16: // Pause track
			{
				// Pause and stop act only when the service holds this list and the track is
				// playable, and then affect whatever the service is playing.
				if ( audioService != null && playlist != null )
				{
					boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
					boolean isPlayable = isCurrentPlaylist && playlist.isPlayable( selectedTrack );

					if ( isPlayable )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}

				break;
			}

			case 17: // Stop track
			{
				if ( audioService != null && playlist != null )
				{
					boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
					boolean isPlayable = isCurrentPlaylist && playlist.isPlayable( selectedTrack );

					if ( isPlayable )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}

				break;
			}

			case 18: // Reset track
			{
				if ( audioService != null && playlist != null )
				{
					// Resets a track's position: on the service's list it seeks to 0 and clears
					// the stored progress; otherwise only the stored progress is cleared, and only
					// if the cache service is bound.
					boolean reset = false;
					boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
					boolean isPlayable = isCurrentPlaylist && playlist.isPlayable( selectedTrack );

					if ( isPlayable )
					{
						// Stop and reset the track
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );

						if ( cacheService != null )
						{
							cacheService.setProgress2( playlist.getUri( selectedTrack ), 0 );
						}

						reset = true;
					}
					else if ( cacheService != null )
					{
						// The stored progress is keyed by the track's uri.
						String uri = playlist.getUri( selectedTrack );
						cacheService.setProgress2( uri, 0 );
						reset = true;
					}

					// Redraws the rows so the cleared progress shows.
					if ( reset )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: // Delete Cache File
			{
				if ( playlist != null )
				{
					AudioItem currentItem = playlist.getItem( selectedTrack );
					if ( currentItem != null )
					{
						if ( cacheService != null )
						{
							cacheService.deleteFile( currentItem.uri );
						}
						else
						{
							Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", currentItem.uri );
							startService( intent );
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected( item );
			}
		}

		// getEventAction and getActivityTitleForAnalytics are called only for actions that set
		// logEvent.
		if ( logEvent )
		{
			getEventAction();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onClick( View view )
	{
		// Dispatches the control bar buttons by view id; views with other ids do nothing.
		if ( view == null )
		{
			return;
		}

		switch ( view.getId() )
		{
			case R.id.play:
			{
				// Hands this playlist to the service, then asks it to play the current index.
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

					// Without a playlist the index sent is 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 );

					startService( intent );

					getEventAction();
					getActivityTitleForAnalytics();
				}

				break;
			}

			case R.id.pause:
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}

				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}

				break;
			}

			case R.id.prev:
			{
				// If we are playing, the service moves to the previous track. Otherwise only the
				// current playlist item is moved.

				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();

						RecyclerView.Adapter a = recyclerView.getAdapter();
						if ( a != null )
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						int error = R.string.error_no_playlist;
						Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
					}
				}

				break;
			}

			case R.id.next:
			{
				// If we are playing, the service advances to the next track. Otherwise only the
				// current playlist item is advanced.

				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter a = recyclerView.getAdapter();
						if ( a != null )
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						int error = R.string.error_no_playlist;
						Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
					}
				}

				break;
			}

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between sequential and shuffle and shows a toast naming the new state.
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}

				break;
			}

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch ( repeatMode )
				{
					case OFF:
					{
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );

						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );

						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );

						break;
					}
				}

				break;
			}

		}
	}

	@Override
	public void onItemClick( final int position )
	{
		// Negative positions, such as a row without an adapter position, are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventAction();
		getActivityTitleForAnalytics();
	}

	// ====================================================================================================
	// SUPPORT METHODS

	private static String getEventAction()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_" + ( "event" );
	}

	/**
	 * Applies the service's playback broadcasts to the control bar and rows while this activity's
	 * playlist is the one loaded in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( !isPlayingThisPlaylist() )
			{
				// Don't care about any events unless this playlist is playing
				return;
			}

			if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals( action ) )
			{
				// Each state change starts a new cache sync so the row status icons follow
				// playback.
				startCacheSync();
				String stateName = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.STATE" );
				intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 );

				// The STATE extra must be the exact name of a PlayerState constant; valueOf throws
				// for anything else.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );
				switch ( state )
				{
					// Shows the title and the pause button, and zeroes the time before playback
					// starts.
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getTrackTitle() );
						}

						setPlayingButtons( true );
						stopBlink();

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}

						setCurrentTime( "0:00" );

						break;
					}

					case Stopped:
					{
						// Zeroes progress and shows the play button.
						resetProgress();

						setPlayingButtons( false );
						stopBlink();

						// Clear title unless it is already no_track
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}

						break;
					}

					case Playing:
					{
						// updateControls reads duration and position and restarts the one-second
						// progress ticks.
						updateControls();
						setPlayingButtons( true );
						stopBlink();

						break;
					}

					case Paused:
					{
						setPlayingButtons( false );
						// Paused: the current time starts blinking.
						startBlink();

						break;
					}

					default:
					{
						break;
					}
				}

				// Redraws the rows, which show per-track state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					// A missing extra moves the bar and label to 0.
					int seekPosition = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}

			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String trackTitle = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT" );
				// Example: an empty text shows no_track; a non-empty text while the player is
				// Stopped and a real title is already set shows an empty title instead.
				if ( trackTitle == null || trackTitle.length() == 0 )
				{
					trackTitle = getString( R.string.no_track );
				}
				else if ( audioService != null )
				{
					// Clear the title when stopped and another title has already been set

					AudioService.PlayerState state = audioService.getPlayerState();
					if ( state == AudioService.PlayerState.Stopped )
					{
						boolean hasTitle = statusText != null && !statusText.equals( getString( R.string.no_track ) );
						if ( hasTitle )
						{
							trackTitle = "";
						}
					}
				}

				setTrackTitle( trackTitle );
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals( action ) )
			{
				// The error message replaces the title; a missing message leaves it unchanged.
				String message = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE" );
				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( !"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is synced to the service, a failed load triggers expansion, and the refresh animation is
	 * stopped after an expansion or an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Determine whether the service is playing this playlist BEFORE we set the new playlist,
				// so any change in current track and state of the media player doesn't cause a problem.

				boolean playing = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

				// Modes come from the stored preferences, so the user's current choice overrides
				// whatever the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through its static slot, not in the broadcast
				// itself.
				Playlist loadedPlaylist = Audio476146_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service's current track and state onto the new list before the
					// adapter sees it.
					syncServicePlaylist( playlist );

					refreshList(); // Refresh list
					updateModeIcons();
					// Saves right after loading, so the file holds the current shuffle and repeat
					// modes.
					savePlaylistFile();

					// If player is playing, set the playlist in the player. We want to do this AFTER the current index is set.

					if ( playing )
					{
						// Hands the list to the service again after syncServicePlaylist has set
						// its current index.
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updateControls();

					// Restores the blink when the reloaded list is paused in the service.
					if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
					{
						startBlink();
					}
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No usable saved file: the list is built again from resources.
				expandPlaylist();
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Determine whether the service is playing this playlist BEFORE we set the new playlist,
				// so any change in current track and state of the media player doesn't cause a problem.

				boolean playing = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio476146_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshList(); // Refresh list
					updateModeIcons();

					// If player is playing, set the playlist in the player. We want to do this AFTER the current index is set.

					if ( playing )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Stops even when no list came back, so the spinner never stays on.
				stopRefreshAnimation();
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusName = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track and state.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Example: the service plays "b.mp3" at index 3 of its own list and the new list has it at
		// 5; index 3 fails the sameness check, indexOf finds 5, and the new list's current index
		// becomes 5.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.isDebugEnabled();

				// When the service already holds the current instance, no index matching is needed
				// and only the player state is copied.
				if ( !servicePlaylist.isSameAs( playlist ) )
				{
					// The service is on an unrelated playlist, so it is left alone.
					if ( !servicePlaylist.matches( newPlaylist ) )
					{
						return;
					}

					// Tries the same index first, which works when the list order has not changed.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

					// Falls back to searching for the item, then for its uri; -1 if neither finds
					// it.
					if ( servicePlaylistIndex == -1 || !AudioItem.isSame( newPlaylist.getItem( servicePlaylistIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							servicePlaylistIndex = newPlaylist.indexOf( currentItem );
							if ( servicePlaylistIndex == -1 )
							{
								servicePlaylistIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}

					// An index not found or out of range leaves the new list's current index
					// unchanged.
					if ( newPlaylist.isValidIndex( servicePlaylistIndex ) )
					{
						newPlaylist.setCurrentIndex( servicePlaylistIndex );
					}
				}

				// The player state is copied so the rows and savePosition show what the service is
				// doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// The service then uses the new instance, so later matches and isSameAs checks refer
			// to it.
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	private void loadPlaylistFile( long maxAge )
	{
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.action.LOAD", null, this, Audio476146_PlaylistManager.class );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476146_playlist.json" );
		// Passed through unchanged; callers use 0 or one day.
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	private void savePlaylistFile()
	{
		// The intent carries only the file name; the list itself goes through the manager's static
		// slot, set just before the service starts.
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.action.SAVE", null, this, Audio476146_PlaylistManager.class );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476146_playlist.json" );
		Audio476146_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}


	private void startRefreshAnimation()
	{
		// Shows the spinner by expanding the refresh item's action view; if the menu has not been
		// built yet, the existing else branch defers it.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else
		{
			// The refresh item is not available yet; start the animation once it is.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// Clearing the flag as well keeps onCreateOptionsMenu from restarting an animation that
		// was already stopped.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}

		startProgressWhenReady = false;
	}

	/**
	 * Refreshes all UI elements based on the current state of the media player.
	 */
	private void updateControls()
	{
		// Looked up on every call because onStop nulls the field; without the control bar there is
		// nothing to update.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
		{
			return;
		}

		// With no service, or the service on another list, the bar shows a disabled seek bar, 0:00
		// times, no_track and the play button.
		if ( audioService == null || !isPlayingThisPlaylist() )
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			setPlayingButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled( true );

		if ( audioService.hasTrack() )
		{
			// The seek bar's range is the track duration, so progress and seeking use the same
			// unit as getPosition.
			seekBar.setMax( audioService.getDuration() );

			// The title is only replaced when none is shown, so a now-playing text already
			// received from the service is not overwritten.
			if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
			{
				setTrackTitle( audioService.getTrackTitle() );
			}

			String timeString;

			// -1 means no position; the bar and label then show 0.
			int trackPosition = audioService.getPosition();
			if ( trackPosition != -1 )
			{
				seekBar.setProgress( trackPosition );
				timeString = TimeFormatter.format( trackPosition );
			}
			else
			{
				seekBar.setProgress( 0 );
				timeString = "0:00";
			}

			setCurrentTime( timeString );

			int trackDuration = audioService.getDuration();
			if ( trackDuration != -1 )
			{
				timeString = TimeFormatter.format( trackDuration );
			}
			else
			{
				timeString = "0:00";
			}

			setTotalTime( timeString );

			// Starts the one-second progress ticks; progressRunnable keeps them going while
			// playing.
			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed( progressRunnable, 1000 );
			}
		}
		else
		{
			// The service has no track: only the bar is zeroed.
			seekBar.setProgress( 0 );
		}

		// Listen for progress changes

		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags seek; the time label follows the drag even when the service
					// is on another list.
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if ( fromUser )
						{
							if ( audioService != null )
							{
								// Seeking happens only when this list is the one loaded in the
								// service.
								if ( isPlayingThisPlaylist() )
								{
									audioService.seekTo( progress );
								}

								setCurrentTime( TimeFormatter.format( progress ) );
							}
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				}
		);

		// setPlayingButtons also checks that this list is loaded before showing pause.
		setPlayingButtons( audioService.isPlaying() );
	}

	private void updateModeIcons()
	{
		// Both icons are drawn from the stored preferences, not from the playlist objects.
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, final String message )
	{
		// The activity's list is shuffled first when shuffle is turned on.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;

		if ( audioService != null )
		{
			currentPlaylist = audioService.getPlaylist();
		}

		// The service's list also gets the mode so playback follows it at once.
		if ( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Shuffled only when it is a different object, so one shared playlist is not
				// shuffled twice.
				if ( playlist == null || !currentPlaylist.isSameAs( playlist ) )
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( shuffleMode );

		// Store shuffle mode to preference file. This allows UI to respond properly even if service lagging or not
		// started. Mode is restored when the list is refreshed.

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit(); // Force now
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, final String message )
	{
		// The service, the local list and the stored preference all get the new mode, in that
		// order.
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon( repeatMode );

		// Store repeat mode to preference file. This allows UI to respond properly even if service lagging or not
		// started. Mode is restored when the list is refreshed.

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Stored under REPEAT_MODE, which getRepeatMode reads.
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit(); // Force now
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setTotalTime( String timeString )
	{
		// Looked up once and then reused; a missing view leaves the text unset.
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( timeString );
		}
	}

	private void setCurrentTime( String timeString )
	{
		// Shares the lazy lookup used by the blink timer's null check.
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( timeString );
		}
	}

	private void setTrackTitle( String title )
	{
		// statusText is set even when the view is missing, since it is saved to the bundle and
		// used to test whether a real title is shown.
		statusText = title;

		// Looked up again after onStop or playTrack have nulled it.
		if ( titleView == null )
		{
			titleView = (TextView) findViewById( R.id.track_title );
		}

		if ( titleView != null )
		{
			titleView.setText( title );
		}
	}

	private void resetProgress()
	{
		// Looks up the seek bar if onStop nulled it, then zeroes bar and label.
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setCurrentTime( "0:00" );
	}

	private void startBlink()
	{
		// startBlink and stopBlink are the only callers of the timer.
		if ( blinkTimer != null )
		{
			blinkTimer.start();
		}
	}

	private void stopBlink()
	{
		if ( blinkTimer != null )
		{
			// The timer is only stopped when the label is known, and the label is then forced
			// visible so it never stays hidden.
			if ( currentTimeView != null )
			{
				blinkTimer.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Uses the activity's private preferences, separate from the shared file that holds the modes.
	 */
	private void savePosition()
	{
		// Store the list position in the activity's preferences, so the next time we enter
		// this list it jumps to whatever we saved.

		if ( layoutManager != null )
		{
			// Can get -1 sometimes

			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 when no row is fully visible, such as an empty list; 0 is stored instead.
			if ( position == -1 )
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );

					// Store the player state and current track

					if ( playlist != null )
					{
						// Saves the player state and current track along with the scroll position.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit(); // Apply the changes immediately.
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with a playlist carrying the same key, modes and owner as onCreate,
		// plus the resource ids, and asks it to save the result; PLAYLIST_EXPANDED reports back.
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476146_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.playlistKey = "Audio476146/playlist_906522_714185_476146";
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();

		// The skeleton is passed through the static slot before the service starts, so the manager
		// has it when the intent arrives.
		Audio476146_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476146_track_files );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476146_track_titles );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476146_track_descriptions );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476146_track_types );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476146_playlist.json" );
		// The expanded list is also written to the same JSON file that loadPlaylistFile reads.
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Shows the current playlist, restores the scroll position, and may auto-play once a
		// service is bound.
		if ( recyclerView == null )
		{
			return;
		}

		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap the playlist.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio476146
			) );
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

			if ( a != null )
			{
				a.setPlaylist( playlist );
			}
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			// Jumps to the position savePosition stored; 0 when none was saved.
			int position = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( position );
			}
		}

		// Determine whether we should auto-play the track that was selected

		if ( playlist != null && audioService != null )
		{
			// An explicit track from the launch intent takes priority over playing the first
			// track.
			if ( autoPlayTrack >= 0 )
			{
				// Load specified track
				final boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
				// Plays when the service is stopped, or paused on a different playlist; a pause on
				// this list is left alone.
				if ( !audioService.isActive() || ( audioService.isPaused() && !isCurrentPlaylist ) )
				{
					playTrack( autoPlayTrack );
				}

				// Consumed whether or not it played, so it is never retried.
				autoPlayTrack = -1;
			}
			else
			{
				// Without autoPlayFirst there is nothing more to do, and the flag is left as it
				// is.
				if ( !autoPlayFirst )
				{
					return;
				}

				boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );

				if ( !audioService.isActive() || ( audioService.isPaused() && !isCurrentPlaylist ) )
				{
					playTrack( 0 );
				}
			}

			// Cleared once a bound service has had the chance, so later refreshes do not start
			// playback.
			autoPlayFirst = false;
		}
	}

	private void playTrack( int position )
	{
		// Sets the playlist's current index first, so the rows and the service see the new track.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		AudioItem item = null;

		// The item is read through the adapter; without an adapter or item nothing is sent to the
		// service.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		if ( a != null )
		{
			item = (AudioItem) a.getItem( position );
		}

		// Hands over the playlist, clears the start position and autoplay, then sends PLAY with
		// the index.
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", position );
			startService( intent );

			// Nulled so the next title update looks the view up again.
			titleView = null;

			// Reuses the play intent to bind when not yet bound; playerConnection then refreshes
			// the bar, and otherwise updateControls does it now.
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateControls();
			}
		}
	}

	private void setPlayingButtons( boolean playing )
	{
		// Shows pause only while playing and while the service holds this list; otherwise shows
		// play.
		playing = playing && isPlayingThisPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Second step of set-sound, reached once write-settings access exists. Stores the request,
	 * then asks for storage permission if missing; when already granted it maps the group to a
	 * ringtone type and calls setSound at once.
	 */
	private void requestPermissionAndSetSound( int type, int index )
	{
		permissionRequestCode = type;
		pendingTrackIndex = index;

		// Writing the sound file needs WRITE_EXTERNAL_STORAGE.
		int permission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permission != PackageManager.PERMISSION_GRANTED )
		{
			// After an earlier refusal, a confirm dialog explains the request first; OK asks for
			// the permission, while No or cancel drops it.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );

				showConfirmDialog( message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							// Yes button clicked
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored group as the request code, so
								// onRequestPermissionsResult can map it back.
								ActivityCompat.requestPermissions( Audio476146.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode );

								break;
							}

							// No button clicked
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		}
		else
		{
			// Permission has already been granted; map the menu group to the ringtone type

			switch ( type )
			{
				case 1:
				{
					setSound( index, 1 ); // Ringtone
					break;
				}

				case 2:
				{
					setSound( index, 2 ); // Notification sound
					break;
				}

				case 3:
				{
					setSound( index, 4 ); // Alarm sound
					break;
				}

				default:
				{
					break;
				}
			}

			// Clears the pending state because no result callback follows this branch.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks external storage, playlist, item, live source and phone before starting
	 * SetRingtoneService with the item, its folder and the type (1 ringtone, 2 notification, 4
	 * alarm).
	 */
	private void setSound( int index, int ringtoneType )
	{
		final String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is set and a message names the sound type.
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( playlist == null )
			{
				int error = R.string.error_no_playlist;
				Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
				return;
			}

			AudioItem item = null;
			if ( playlist.isValidIndex( index ) )
			{
				item = playlist.getItem( index );
			}

			if ( item == null )
			{
				int error = R.string.error_could_not_get_selected_item;
				Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
				return;
			}

			// Live streams cannot be saved as a sound.
			if ( item.source.isLive() )
			{
				String typeName = getSoundTypeName( ringtoneType );
				String message = getString( R.string.unable_to_set_live_stream, typeName );
				Toast.makeText( this, message, Toast.LENGTH_LONG ).show();

				return;
			}

			// Don't allow setting the ringtone if current device does not have a phone

			if ( !hasPhone() && ringtoneType == 1 )
			{
				String message = getString( R.string.unable_to_set_ringtone_on_wifi );
				Toast.makeText( this, message, Toast.LENGTH_LONG ).show();

				return;
			}

			// The service does the file work; its outcome arrives as a broadcast to
			// SetRingtoneReceiver.
			Intent intent = new Intent( this, SetRingtoneService.class );
			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", item );
			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
			startService( intent );
		}
		else
		{
			// External storage not mounted, cannot set the ringtone

			String typeName = getSoundTypeName( ringtoneType );
			String message = getString( R.string.unable_to_set_no_external_storage, typeName );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * First step of set-sound: stores the request and asks the user to allow write-settings access
	 * in the system screen.
	 */
	private void requestWriteSettings(int type, int index)
	{
		permissionRequestCode = type;
		pendingTrackIndex = index;

		final String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message,

			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						// Yes button clicked
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Request permission to write settings

							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							// The data uri names this app's package so the system screen opens on
							// its own entry.
							intent.setData( Uri.parse( "package:com.ixtavio.pro.pubgringtonesfree" ) );
							// The result arrives in onActivityResult with code 50.
							startActivityForResult( intent, PERMISSIONS_REQUEST_WRITE_SETTINGS );

							break;
						}

						// No button clicked
						case DialogInterface.BUTTON_NEGATIVE:
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}

						default:
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * False for a null uri or one equal to the last bad page.
	 */
	private boolean isNewHtml( String contentUri )
	{
		return contentUri != null && !contentUri.equals( lastBadHtml );
	}

	/**
	 * Clears the fetch state, then on the main thread removes the progress dialog, fills the
	 * fields and opens the info dialog.
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo )
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public void run()
				{
					removeDialog( DIALOG_GET_TRACK_INFO );

					setShoutcastTrackInfo( item, shoutcastInfo );

					trackInfoScrollY = 0; // Initial position of description scroll view
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Fills the trackInfo fields for a live item; artist, album and year are cleared so those
	 * sections stay hidden.
	 */
	private void setShoutcastTrackInfo( AudioItem item, ShoutcastInfo shoutcastInfo )
	{
		String content;

		if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
		{
			final String lineSep = System.getProperty( "line.separator" );

			trackInfoTitle = item.title;
			// The station name follows the item title after two line separators when it is
			// non-empty.
			if ( shoutcastInfo.getStationName().length() > 0 )
			{
				trackInfoTitle += ( lineSep + lineSep ) + shoutcastInfo.getStationName();
			}

			final int currentListeners = shoutcastInfo.currentListeners;
			final int uniqueListeners = shoutcastInfo.totalListeners;
			final int online = shoutcastInfo.online;
			final int peak = shoutcastInfo.peakListeners;
			final int max = shoutcastInfo.maxListeners;
			final int bitrate = shoutcastInfo.bitrate;

			content = "";
			// Five lines: online status (online when not 0), current and unique listeners, peak,
			// max and bitrate, each from a string resource.
			final int onlineId = online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			content += getString( onlineId );

			content += ( lineSep );

			content += getString( R.string.metadata_current_listeners, currentListeners, uniqueListeners );

			content += ( lineSep );

			content += getString( R.string.metadata_peak_listeners, peak );

			content += ( lineSep );

			content += getString( R.string.metadata_max_listeners, max );

			content += ( lineSep );

			content += getString( R.string.metadata_bitrate, bitrate );
		}
		else
		{
			// Without station data only the title and description are shown.
			trackInfoTitle = item.title;
			content = "";
		}

		trackInfoShoutcast = content;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; a remote
	 * item then appends a space and its uri. The result is always wrapped in listening_to.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String trackTitle = "";

		if ( item != null )
		{
			String songName = item.title;
			if ( songName != null && songName.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String metadata;

				// Details are joined with ", " in artist, album, year order, skipping empty parts.
				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = "";

					if ( hasArtist )
					{
						details += artist;

						if ( hasAlbum )
						{
							details += ", " + album;
						}

						if ( hasYear )
						{
							details += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						details += album;

						if ( hasYear )
						{
							details += ", " + year;
						}
					}
					else if ( hasYear )
					{
						details += year;
					}

					metadata = songName + " (" + details + ")";
				}
				else
				{
					metadata = songName;
				}

				trackTitle = metadata;

				// Remote items add their uri so the shared text leads somewhere.
				if ( item.isRemote() )
				{
					if ( trackTitle.length() > 0 )
					{
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			}
			else
			{
				// With no title the uri alone is used; with neither, the text is empty.
				String location = item.uri;
				if ( location != null && location.length() > 0 )
				{
					trackTitle = item.uri;
				}
			}
		}

		String message = getString( R.string.listening_to, trackTitle );
		return message;
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing messages.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * A named shared preferences file holding the shuffle and repeat modes, separate from
	 * getPreferences, which holds the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.ixtavio.pro.pubgringtonesfree.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * With preferences available the stored name decides, SEQUENTIAL by default; valueOf either
	 * returns a constant or throws, so the fallback chain runs only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			final String defaultShuffle = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", defaultShuffle ) );
		}

		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode, with OFF as the default and the fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			final String defaultRepeat = Playlist.RepeatMode.OFF.name();
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", defaultRepeat ) );
		}

		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Shuffle keeps the current drawable and only changes its tint; sequential also resets the
	 * drawable.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			int color;

			switch ( shuffleMode )
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveColor;
					break;
				}

				case SHUFFLE:
				{
					color = activeColor;
					break;
				}

				default:
				{
					// Default to sequential state if anything is amiss
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Repeat one uses its own drawable; all and off share the plain repeat drawable.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			int color;

			switch ( repeatMode )
			{
				case OFF:
				{
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = activeColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				}

				default:
				{
					// Default to repeat off state if anything is amiss
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			repeatButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telMan = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		return ( telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * Sets activeColor from the toolbar theme or the given colour, derives inactiveColor from it,
	 * and tints the bar.
	 */
	private void applyTheme( int color )
	{
		if ( color == -1 )
		{
			int attrResId = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
			if ( attrResId != 0 )
			{
				android.content.res.Resources.Theme themeWrapper = ThemeUtils.themeFor( this, attrResId );
				activeColor = ThemeUtils.readColor( themeWrapper );
			}
		}
		else
		{
			activeColor = color;
		}

		// inactiveColor equals activeColor unless the theme supplies a contrast colour below.
		inactiveColor = activeColor;

		int attrResId = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
		if ( attrResId != 0 )
		{
			android.content.res.Resources.Theme themeWrapper = ThemeUtils.themeFor( this, attrResId );
			// The contrast colour is worked out against activeColor within the toolbar theme.
			inactiveColor = ThemeUtils.contrastColor( themeWrapper, activeColor );
		}

		ImageView iv = (ImageView) findViewById( R.id.play );
		if ( iv != null )
		{
			iv.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		iv = (ImageView) findViewById( R.id.pause );
		if ( iv != null )
		{
			iv.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		TextView tv = (TextView) findViewById( R.id.track_title );
		if ( tv != null )
		{
			tv.setTextColor( activeColor );
		}

		tv = (TextView) findViewById( R.id.time_current );
		if ( tv != null )
		{
			tv.setTextColor( activeColor );
		}

		iv = (ImageView) findViewById( R.id.prev );
		if ( iv != null )
		{
			iv.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		iv = (ImageView) findViewById( R.id.next );
		if ( iv != null )
		{
			iv.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// The mode toggles start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// set the active tint for enabled modes.
		iv = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( iv != null )
		{
			iv.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		iv = (ImageView) findViewById( R.id.indicator_repeat );
		if ( iv != null )
		{
			iv.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		tv = (TextView) findViewById( R.id.time_total );
		if ( tv != null )
		{
			tv.setTextColor( activeColor );
		}
	}

	/**
	 * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName( int ringtoneType )
	{
		int messageId; // Determine message indicating type of sound was not set

		switch ( ringtoneType )
		{
			case 4: // Alarm sound
			{
				messageId = R.string.alarm_sound;
				break;
			}

			case 2: // Notification sound
			{
				messageId = R.string.notification_sound;
				break;
			}

			case 1: // Ringtone
			{
				messageId = R.string.ringtone;
				break;
			}

			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}

		String typeName = getString( messageId );
		return typeName;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog confirmDialog = new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create();

		confirmDialog.show();
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binderObject )
		{
			// The service is reached through the reference held by its binder.
			cacheService = (AudioCacheService) ( (ServiceBinder) binderObject ).serviceReference.get();
			cacheBound = true;

			// Sets the current cache file name, merges this screen's cache file, then runs a sync
			// so the rows show download state.
			cacheService.setCurrentFileName( "audio_cache.dat" );
			cacheService.loadAndMerge( "Audio476146_cache.dat" );
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * On connect, refreshes the bar, chooses between the service's playlist and this one, and
	 * performs any auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binderObject )
		{
			// Set before updateControls so the bar reflects the service at once.
			audioService = (AudioService) ( (ServiceBinder) binderObject ).serviceReference.get();
			serviceBound = true;

			updateControls();

			if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
			{
				startBlink();
			}

			// Initialize the playlist

			if ( playlist != null && audioService != null )
			{
				// A non-empty service list that matches is adopted instead of replaced.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.matches( servicePlaylist ) )
					{
						// The service has more current info because it updates repeat & shuffle
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						// Adapter may be null on first call
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if ( a != null )
						{
							a.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// The service has no matching or non-empty list, so it gets this one without
					// starting playback.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}

				// If we are auto-playing a track, do it now before finishing setup.

				boolean canAutoPlay = !audioService.isActive() || ( audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ) );
				// canAutoPlay is true when the service is idle, or paused on another list; an
				// explicit launch track takes priority over the first track.
				if ( autoPlayTrack >= 0 )
				{
					if ( canAutoPlay )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if ( autoPlayFirst )
				{
					// Autoplay first track

					if ( canAutoPlay )
					{
						playTrack( 0 );
					}
					autoPlayFirst = false;
				}
			}

			// Mode icons are redrawn once the service is known.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};

	/**
	 * True when the service holds a playlist matching this one, whether or not audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
		return result;
	}

	private boolean canWriteSettings()
	{
		// Write-settings access only needs granting on Android 6.0 (M) and later; older versions
		// always allow it.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}

		return true;
	}
}
